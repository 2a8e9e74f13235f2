/*
 * Supplies a media connector token, reusing the one in the local repository while it is not
 * expired and otherwise requesting a new one online. The online path goes through SingleApiCall's
 * tokenAndApiCall, which yields a MediaConnectorResponse. Its inner MediaToken is stamped with the
 * request's location and requester and then saved locally, so callers receive a MediaToken rather
 * than the wrapping response.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia

import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class GetMediaConnectorTokenUseCase(
    private val mediaConnectorTokenOnlineRepository: MediaConnectorTokenOnlineRepository,
    private val mediaConnectorTokenLocalRepository: MediaConnectorTokenLocalRepository,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<MediaConnectorParams, MediaConnectorResponse>(accessTokenUseCase, accessTokenParams), ApiUseCase<MediaConnectorParams, MediaToken> {

    override suspend fun apiCall(params: MediaConnectorParams): ApiResponse<MediaConnectorResponse> = mediaConnectorTokenOnlineRepository.get(params)

    // Checks to see if there is a stored Media Token. If not or if it is expired, it gets a new one and returns it.
    override suspend fun execute(params: MediaConnectorParams): LocalResponse<MediaToken> {
        val response = mediaConnectorTokenLocalRepository.get(params)
        // A local Failure is handled the same as an expired token: both fall through to a fresh
        // online request.
        return if (response is LocalResponse.Success && !response.data.isExpired()) {
            LocalResponse.Success(response.data)
        } else getNewMediaToken(params)
    }

    private suspend fun getNewMediaToken(params: MediaConnectorParams): LocalResponse<MediaToken> {
        val response = super.tokenAndApiCall(params)
        return when (response) {
            is LocalResponse.Success -> {
                val mediaToken = response.data.mediaToken.apply {
                    location = params.location
                    requester = params.requester
                }
                // The caller gets the result of save, so a failed save is reported even when the
                // online request succeeded.
                mediaConnectorTokenLocalRepository.save(mediaToken)
            }
            is LocalResponse.Failure -> response
        }
    }
}
