/*
 * Fetches option lists from the online repository behind an access-token step. execute delegates
 * to the inherited tokenAndApiCall, which is set up with the token use case and its params.
 * apiCall supplies the request itself.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlist

import com.evnevia.iformdomainsdk.domain.OptionListParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

/**
 * The token use case and token params have no val, so they go only to SingleApiCall and are not
 * kept as fields here.
 */
class GetOptionListsUseCase(
    private val optionListOnlineRepository: OptionListOnlineRepository,
    accessTokenUseCse: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : ApiUseCase<OptionListParams, List<OptionList>>,

    SingleApiCall<OptionListParams, List<OptionList>>(accessTokenUseCse, accessTokenParams) {

    /**
     * Returns the repository's ApiResponse unchanged, with no mapping or error handling here.
     */
    override suspend fun apiCall(params: OptionListParams): ApiResponse<List<OptionList>> {
        return optionListOnlineRepository.get(params)
    }

    /**
     * Returns a LocalResponse rather than an ApiResponse, so any conversion is done in
     * tokenAndApiCall.
     */
    override suspend fun execute(params: OptionListParams): LocalResponse<List<OptionList>> {
        return tokenAndApiCall(params)
    }

}
