/*
 * Runs a Box file search through ApiEndpoints inside BaseApiRepository's safeCall. It passes the
 * query, limit and offset from BoxParams and sends the token as the authorization header.
 */
package com.evnevia.iformdomainsdk.data.media.box

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.BoxParams
import com.evnevia.iformdomainsdk.domain.media.box.BoxOnlineRepository
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse

class BoxApiRepository(
    private val endpoints: ApiEndpoints
) : BaseApiRepository(), BoxOnlineRepository {
    override suspend fun get(params: BoxParams): ApiResponse<JsonObject> {
        return safeCall {
            endpoints.searchBoxForFile(
                query = params.query,
                limit = params.limit,
                offset = params.offset,
                authorizationHeader = params.token!!
            )
        }
    }
}
