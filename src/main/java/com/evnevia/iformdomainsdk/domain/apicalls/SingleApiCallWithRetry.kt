/*
 * Runs one API request with a freshly fetched access token for each attempt, and repeats the
 * attempt up to retryCount times. Subclasses supply the request, the attempt limit and which HTTP
 * codes may be retried. The base call supplies the token call, its params and the userInfo field,
 * which is updated on each successful token fetch.
 */
package com.evnevia.iformdomainsdk.domain.apicalls

import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

abstract class SingleApiCallWithRetry<K : BaseParams, T>(
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : BaseApiCall(accessTokenUseCase, accessTokenParams) {

    // Fetches a token and performs the api call, retrying up to retryCount times
    // on timeouts, token failures and error codes accepted by shouldRetry.
    suspend fun tokenAndApiCallWithRetry(params: K): LocalResponse<T> {
        // Returned unchanged only when retryCount is below 1, because 1..retryCount is then empty
        // and no attempt runs.
        var lastError: LocalResponse.Failure = LocalResponse.Failure("Unknown Error", httpCode = -1)
        for (index in 1..retryCount) {
            val tokenResponse = tokenCall(accessTokenParams)
            if (tokenResponse is LocalResponse.Success) {
                userInfo = tokenResponse.data.userInfo
                // The params object is mutated, so the header value from the latest token replaces
                // any earlier one before apiCall reads it.
                params.token = "Bearer ${tokenResponse.data.accessToken}"
                when (val apiResponse = apiCall(params)) {
                    is ApiResponse.Failure -> {
                        val exceptionMessage = apiResponse.exception.message
                        // Only an exception whose message is exactly timeout, in any letter case,
                        // is retried; its failure keeps the message and url and is rebuilt with
                        // -4000 and -1.
                        if (exceptionMessage != null && exceptionMessage.equals("timeout", ignoreCase = true)) {
                            val failure = apiResponse.toLocalResponse() as LocalResponse.Failure
                            lastError = LocalResponse.Failure(failure.message, -4000, failure.url, -1)
                        } else {
                            val failure = apiResponse.toLocalResponse() as LocalResponse.Failure
                            // Any other exception stops the loop at once.
                            return LocalResponse.Failure(failure.message, url = apiResponse.url, httpCode = -1)
                        }
                    }
                    is ApiResponse.ApiError -> {
                        if (shouldRetry(apiResponse.errorResponse.code())) {
                            lastError = apiResponse.toLocalResponse() as LocalResponse.Failure
                        } else {
                            return apiResponse.toLocalResponse() as LocalResponse.Failure
                        }
                    }
                    is ApiResponse.Success -> return apiResponse.toLocalResponse()
                }
            } else if (tokenResponse is LocalResponse.Failure) {
                // A failed token fetch skips the request and still uses up one attempt.
                lastError = tokenResponse
            }
        }
        return lastError
    }

    abstract suspend fun apiCall(params: K): ApiResponse<T>

    abstract val retryCount: Int

    abstract fun shouldRetry(code: Int): Boolean
}
