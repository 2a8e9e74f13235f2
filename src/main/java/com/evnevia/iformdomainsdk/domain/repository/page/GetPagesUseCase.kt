/*
 * Fetches the list of Page objects for a set of PageParams through PageOnlineRepository. The
 * access-token use case and its params are passed straight to the SingleApiCall superclass.
 * Execute hands the work to the inherited tokenAndApiCall, while apiCall supplies the repository
 * step.
 */
package com.evnevia.iformdomainsdk.domain.repository.page

import com.evnevia.iformdomainsdk.domain.PageParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class GetPagesUseCase(
    private val pageOnlineRepository: PageOnlineRepository,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
): SingleApiCall<PageParams, List<Page>>(
    accessTokenUseCase,
    accessTokenParams
), ApiUseCase<PageParams, List<Page>> {

    /**
     * Overrides the SingleApiCall hook as a plain pass-through: the repository's ApiResponse is
     * returned unchanged, and no token handling happens here.
     */
    override suspend fun apiCall(params: PageParams): ApiResponse<List<Page>> {
        return pageOnlineRepository.get(params)
    }

    /**
     * Entry point from ApiUseCase; it yields a LocalResponse, unlike the ApiResponse that apiCall
     * returns.
     */
    override suspend fun execute(params: PageParams): LocalResponse<List<Page>> {
        return tokenAndApiCall(params)
    }

}
