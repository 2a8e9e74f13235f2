/*
 * Fetches option-list dependencies for a code and id through ApiCallsKt and wraps the result with
 * handleApiResponse.
 */
package com.dalledor.apps.iform.core.repositories

import com.google.gson.JsonArray
import com.dalledor.apps.apisdk.ApiCallsKt

class IFormApiRepository(private val apiCallsKt: ApiCallsKt) : BaseApiRepository(), ApiRepository {

    override suspend fun getOptionListDependencies(code: String, id: Long): ApiResponse<JsonArray> {
        val response = apiCallsKt.getOptionListDependencies(code, id)
        return handleApiResponse(response)
    }
}
