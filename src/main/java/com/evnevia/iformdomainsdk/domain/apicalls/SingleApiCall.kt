/*
 * Makes a single authorised request without retries. It fetches a token, stores its userInfo, sets
 * a bearer token on params, runs the subclass's apiCall and converts the ApiResponse into a
 * LocalResponse.
 */
package com.evnevia.iformdomainsdk.domain.apicalls

import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

abstract class SingleApiCall<K : BaseParams, T>(
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : BaseApiCall(accessTokenUseCase, accessTokenParams) {

    abstract suspend fun apiCall(params: K): ApiResponse<T>

    suspend fun tokenAndApiCall(params: K): LocalResponse<T> {
        // A token failure is returned as it is, and apiCall is not made.
        when (val tokenResponse = tokenCall(accessTokenParams)) {
            is LocalResponse.Failure -> return tokenResponse
            is LocalResponse.Success -> {
                userInfo = tokenResponse.data.userInfo
                // The token must be set before apiCall runs, since the request reads it from
                // params.
                params.token = "Bearer ${tokenResponse.data.accessToken}"
                val apiResponse = apiCall(params)
                return apiResponse.toLocalResponse()
            }
        }
    }
}
