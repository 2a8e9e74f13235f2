/*
 * Gathers every page of a list endpoint into one list. For each page it fetches an access token,
 * sets a Bearer token on the params and runs the subclass's apiCall. It then reads the total from
 * the Total-Count header and appends the page. It recurses with offset set to the collected size
 * until the total is reached or a page comes back empty. Both the caller's list and its params are
 * mutated along the way, and any token or API failure is returned in place of the list.
 */
package com.evnevia.iformdomainsdk.domain.apicalls

import com.evnevia.iformdomainsdk.domain.PagingParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

abstract class PagingApiCall<K : PagingParams, T>(
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : BaseApiCall(accessTokenUseCase, accessTokenParams) {

    /**
     * Example: with a Total-Count of 25 and pages of 10, requests go out at offsets 0, 10 and 20,
     * and the list is returned once it holds 25 items.
     */
    suspend fun pagingCall(list: MutableList<T>, params: K): LocalResponse<List<T>> {
        when (val response = tokenAndApiCall(params)) {
            is PagingResponse.Error -> return response.error
            is PagingResponse.Success -> {
                list.addAll(response.data)
                // An empty page ends paging, since asking again would repeat the same offset.
                return if (response.totalCount <= list.size || response.data.isEmpty()) {
                    LocalResponse.Success(list)
                } else {
                    // Fetch the next page starting after the items collected so far
                    params.offset = list.size
                    pagingCall(list, params)
                }
            }
        }
    }

    private suspend fun tokenAndApiCall(params: K) = when (val response = tokenCall(accessTokenParams)) {
        is LocalResponse.Failure -> PagingResponse.Error(response)
        is LocalResponse.Success -> {
            userInfo = response.data.userInfo
            // A new token is requested for every page, so each request carries the token just
            // returned, and userInfo is refreshed too.
            params.token = "Bearer ${response.data.accessToken}"
            val apiResponse = apiCall(params)
            when (apiResponse) {
                is ApiResponse.Failure -> PagingResponse.Error(apiResponse.toLocalResponse() as LocalResponse.Failure)
                is ApiResponse.ApiError -> PagingResponse.Error(apiResponse.toLocalResponse() as LocalResponse.Failure)
                is ApiResponse.Success -> {
                    // The header must be present and numeric; otherwise !! or toInt throws out of
                    // pagingCall instead of producing a failure.
                    val totalCount = apiResponse.data.headers()["Total-Count"]!!.toInt()
                    val list = apiResponse.data.body()
                    PagingResponse.Success(totalCount, list!!)
                }
            }
        }
    }

    abstract suspend fun apiCall(params: K): ApiResponse<List<T>>

}
