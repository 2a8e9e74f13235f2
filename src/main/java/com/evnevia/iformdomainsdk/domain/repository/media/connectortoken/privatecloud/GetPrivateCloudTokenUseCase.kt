/*
 * Returns a private-cloud token, reusing the locally stored one while it is not expired.
 * Otherwise, or when the local read does not succeed, it runs the inherited tokenAndApiCall,
 * stamps the returned token with the request's requester, country and region and the current time,
 * and saves it locally. Callers receive either the result of that save or the failure from the
 * call.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud

import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class GetPrivateCloudTokenUseCase(
    private val privateCloudOnlineRepository: PrivateCloudTokenOnlineRepository,
    private val privateCloudTokenLocalRepository: PrivateCloudTokenLocalRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<PrivateCloudParams, PrivateCloudTokenResponse>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<PrivateCloudParams, PrivateCloudToken> {

    /**
     * Request hook for the inherited SingleApiCall; it only forwards params unchanged to the
     * online repository.
     */
    override suspend fun apiCall(params: PrivateCloudParams): ApiResponse<PrivateCloudTokenResponse> =
        privateCloudOnlineRepository.get(params)

    override suspend fun execute(params: PrivateCloudParams): LocalResponse<PrivateCloudToken> =
        when (val localResponse = privateCloudTokenLocalRepository.get(params)) {
            is LocalResponse.Success -> {
                val localToken = localResponse.data
                // An expired cached token is replaced by a fresh fetch, and any non-success local
                // read takes the same path below.
                if (localToken.isExpired)
                    getNewPrivateCloudToken(params)
                else
                    LocalResponse.Success(localToken)
            }

            else -> getNewPrivateCloudToken(params)
        }

    internal suspend fun getNewPrivateCloudToken(params: PrivateCloudParams): LocalResponse<PrivateCloudToken> =
        when (val localResponse = tokenAndApiCall(params)) {
            is LocalResponse.Success -> {
                // Overwrites the parsed token in place so the stored entry carries the caller's
                // params and a timeReceived of now, which isExpired measures from.
                localResponse.data.privateCloudToken.apply {
                    this.requester = params.requester
                    this.timeReceived = System.currentTimeMillis()
                    this.country = params.country
                    this.region = params.region
                }.let {
                    privateCloudTokenLocalRepository.save(it)
                }
            }
            is LocalResponse.Failure -> localResponse
        }

}
