/*
 * Returns a usable access token: the locally stored one while it is unexpired, or else a new one
 * fetched online. A fetched token gets its receipt time stamped and is saved locally before it is
 * returned. Failures from the online call are converted into a local failure response.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken

import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

class GetAccessTokenUseCase(
    private val accessTokenOnlineRepository: AccessTokenOnlineRepository,
    private val accessTokenLocalRepository: AccessTokenLocalRepository) : ApiUseCase<AccessTokenParams, StoredAccessToken>{

    private suspend fun getNewToken(params: AccessTokenParams): LocalResponse<StoredAccessToken> {
        return when(val response = accessTokenOnlineRepository.get(params)) {
            is ApiResponse.Success -> {
                val token = response.data.body()!!
                // Stamp before saving so that the stored copy's expiry window starts now.
                token.timeReceived = System.currentTimeMillis()
                accessTokenLocalRepository.save(token.toStoredAccessToken())
                return LocalResponse.Success(token.toStoredAccessToken())
            }
            is ApiResponse.ApiError, is ApiResponse.Failure -> {
                response.toLocalResponse() as LocalResponse.Failure
            }
        }
    }

    override suspend fun execute(params: AccessTokenParams): LocalResponse<StoredAccessToken> {
        return when(val response = accessTokenLocalRepository.get(params)) {
            is LocalResponse.Success -> {
                // An unexpired token is returned as is; an expired one, or any non-success local
                // lookup, triggers a fresh fetch.
                if(!response.data.isExpired()) return LocalResponse.Success(response.data)
                return getNewToken(params)
            }
            else -> return getNewToken(params)
        }
    }
}
