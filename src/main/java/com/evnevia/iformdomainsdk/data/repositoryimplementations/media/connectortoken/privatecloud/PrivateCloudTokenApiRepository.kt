/*
 * Requests a private cloud token from the server. get passes params.token as the authorization
 * header and params.toRequestParams() as the body to ApiEndpoints. The call runs inside safeCall
 * from BaseApiRepository, which yields the ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.privatecloud

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudTokenOnlineRepository
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudTokenResponse

class PrivateCloudTokenApiRepository(
    private val endpoints: ApiEndpoints
) : BaseApiRepository(), PrivateCloudTokenOnlineRepository {

    override suspend fun get(params: PrivateCloudParams): ApiResponse<PrivateCloudTokenResponse> =
        safeCall {
            // The !! throws when params.token is null, inside the safeCall block.
            endpoints.getPrivateMediaToken(
                authorizationHeader = params.token!!,
                requestBody = params.toRequestParams()
            )
        }
}
