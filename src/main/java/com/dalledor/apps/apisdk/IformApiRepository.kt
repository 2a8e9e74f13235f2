/*
 * Posts JSON to a URL through apiCallsKt.postFeedback and wraps the call in safeCall to get an
 * ApiResponse of String.
 */
package com.dalledor.apps.apisdk

import com.google.gson.JsonElement

class IformApiRepository(private val apiCallsKt: ApiCallsKt):BaseApiRepository() ,ApiRepository{

    override suspend fun post(url: String, data: JsonElement): ApiResponse<String> {
        return safeCall { apiCallsKt.postFeedback(url, data) }
    }

}
