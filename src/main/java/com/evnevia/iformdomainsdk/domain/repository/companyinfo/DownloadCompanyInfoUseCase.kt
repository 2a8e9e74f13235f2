/*
 * Fetches company info through SingleApiCall, which is built with the access-token use case and
 * its params. execute passes params to the inherited tokenAndApiCall, and apiCall is the override
 * that forwards them to the online repository's get.
 */
package com.evnevia.iformdomainsdk.domain.repository.companyinfo

import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

internal class DownloadCompanyInfoUseCase(
        private val companyInfoOnlineRepository: CompanyInfoOnlineRepository,
        accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
        accessTokenParams: AccessTokenParams
) : SingleApiCall<BaseParams, CompanyInfo>(
        accessTokenUseCase,
        accessTokenParams
), ApiUseCase<BaseParams, CompanyInfo> {

    /**
     * Forwards params unchanged, and the return type is inferred from the repository's get.
     */
    override suspend fun apiCall(params: BaseParams) = companyInfoOnlineRepository.get(params)

    override suspend fun execute(params: BaseParams) = super.tokenAndApiCall(params)
}
