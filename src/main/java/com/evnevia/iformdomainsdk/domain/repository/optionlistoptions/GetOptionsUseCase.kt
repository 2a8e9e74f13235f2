/*
 * Fetches options for OptionParams by plugging the online repository into the inherited
 * PagingApiCall. The access-token use case and its params are not stored here; they go straight to
 * the base class.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions

import com.evnevia.iformdomainsdk.domain.OptionParams
import com.evnevia.iformdomainsdk.domain.apicalls.PagingApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class GetOptionsUseCase(
    private val optionOnlineRepository: OptionOnlineRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : PagingApiCall<OptionParams, Option>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<OptionParams, List<Option>> {

    /**
     * Supplies the base class with a single request: the repository's ApiResponse is returned
     * unchanged.
     */
    override suspend fun apiCall(params: OptionParams): ApiResponse<List<Option>> {
        return optionOnlineRepository.get(params)
    }

    /**
     * Hands control to the inherited pagingCall, passing a new empty ArrayList and the params, so
     * no results are carried over between calls.
     */
    override suspend fun execute(params: OptionParams): LocalResponse<List<Option>> {
        return pagingCall(arrayListOf(), params)
    }
}
