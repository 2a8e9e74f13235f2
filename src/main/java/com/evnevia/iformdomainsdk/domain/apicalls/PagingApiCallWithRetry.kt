/*
 * Fetches every page of a list endpoint, retrying each page request up to retryCount times.
 * pagingCallWithRetry asks tokenAndApiCallWithRetry for one page, adds the page to the caller's
 * list and recurses with the offset set to the list size. Each attempt first gets a token, stores
 * userInfo, writes the bearer token into params and then calls the subclass's apiCall. The same
 * params object is changed and reused for all pages, and the page total is read from the
 * Total-Count response header.
 */
package com.evnevia.iformdomainsdk.domain.apicalls

import com.evnevia.iformdomainsdk.domain.PagingParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

abstract class PagingApiCallWithRetry<K : PagingParams, T>(
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : BaseApiCall(accessTokenUseCase, accessTokenParams) {

    /**
     * Number of attempts per page; if it is zero or less, the loop never runs and the "Unknown
     * Error" failure is returned.
     */
    abstract val retryCount: Int

    abstract suspend fun apiCall(params: K): ApiResponse<List<T>>

    /**
     * Gets the HTTP code of an ApiError; returning true makes that error retriable, false returns
     * it at once.
     */
    abstract fun shouldRetry(code: Int): Boolean

    /**
     * Items from every page are appended to the given list, and that same list is returned in the
     * Success. For example, with a total of 250 and 100 items per page, offsets go 100 and then
     * 200, and the third page brings the size to 250.
     */
    suspend fun pagingCallWithRetry(list: MutableList<T>, params: K): LocalResponse<List<T>> {
        return when (val response = tokenAndApiCallWithRetry(params)) {
            is PagingResponse.Success -> {
                list.addAll(response.data)
                // An empty page also ends paging, so a total that is never reached cannot cause
                // endless recursion.
                if (response.totalCount <= list.size || response.data.isEmpty())
                    LocalResponse.Success(list)
                else {
                    params.offset = list.size
                    pagingCallWithRetry(list, params)
                }
            }
            is PagingResponse.Error -> response.error
        }
    }

    private suspend fun tokenAndApiCallWithRetry(params: K): PagingResponse<T> {
        // Returned only if every attempt ends in a retriable outcome.
        var lastResponse: PagingResponse<T> =
            PagingResponse.Error(LocalResponse.Failure("Unknown Error"))
        for (i in 1..retryCount) {
            when (val response = tokenCall(accessTokenParams)) {
                is LocalResponse.Failure -> lastResponse = PagingResponse.Error(response)
                is LocalResponse.Success -> {
                    // Each attempt gets a fresh token result and overwrites userInfo before the
                    // call.
                    userInfo = response.data.userInfo
                    params.token = "Bearer ${response.data.accessToken}"
                    val apiResponse = apiCall(params)
                    when (apiResponse) {
                        is ApiResponse.Success -> {
                            // The response must carry a numeric Total-Count header and a non-null
                            // body.
                            val totalCount =
                                apiResponse.data.headers().get("Total-Count")!!.toInt()
                            val body = apiResponse.data.body()!!
                            return PagingResponse.Success(totalCount, body)
                        }
                        is ApiResponse.ApiError -> {
                            val localResponse = apiResponse.toLocalResponse() as LocalResponse.Failure
                            // A retriable error is only remembered, so the loop moves on to the
                            // next attempt.
                            if (shouldRetry(apiResponse.errorResponse.code()))
                                lastResponse = PagingResponse.Error(localResponse)
                            else
                                return PagingResponse.Error(localResponse)
                        }
                        is ApiResponse.Failure -> {
                            // Only an exception message equal to "timeout", ignoring case, is
                            // retried.
                            if (apiResponse.exception.message?.equals("timeout", true) == true) {
                                val localResponse =
                                    apiResponse.toLocalResponse() as LocalResponse.Failure
                                // -4000 marks a timeout; the call is retried
                                val customError =
                                    LocalResponse.Failure(
                                        localResponse.message,
                                        -4000,
                                        localResponse.url,
                                        -1
                                    )
                                // If the final attempt times out, this -4000 failure is what the
                                // caller receives.
                                lastResponse = PagingResponse.Error(customError)
                            } else {
                                val localResponse =
                                    apiResponse.toLocalResponse() as LocalResponse.Failure
                                // Any other failure ends the attempts at once, with httpCode -1
                                // and the url taken from the ApiResponse.
                                val error =
                                    LocalResponse.Failure(
                                        localResponse.message,
                                        url = apiResponse.url,
                                        httpCode = -1
                                    )
                                return PagingResponse.Error(error)
                            }
                        }
                    }
                }
            }
        }
        return lastResponse
    }
}
