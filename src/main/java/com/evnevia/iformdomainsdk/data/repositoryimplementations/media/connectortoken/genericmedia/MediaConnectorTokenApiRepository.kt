/*
 * Fetches a media connector token from the server for one location. get builds a JSON body holding
 * only params.location and sends it through ApiEndpoints with params.token as the authorization
 * header. The whole request runs inside safeCall from BaseApiRepository, which produces the
 * returned ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.genericmedia

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaConnectorResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaConnectorTokenOnlineRepository

class MediaConnectorTokenApiRepository(
    private val endpoints: ApiEndpoints
) : BaseApiRepository(), MediaConnectorTokenOnlineRepository {

    override suspend fun get(params: MediaConnectorParams): ApiResponse<MediaConnectorResponse> =
        safeCall {
            val requestParams = JsonObject().apply {
                addProperty("location", params.location)
            }

            // The !! throws when params.token is null, and that happens inside the safeCall block.
            endpoints.getMediaConnectorToken(
                authorizationHeader = params.token!!,
                requestBody = requestParams
            )
        }
}
