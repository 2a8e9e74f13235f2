/*
 * Fetches company info from the remote API: get passes the token from BaseParams to the
 * getCompanyInfo endpoint and wraps the call in the inherited safeCall, which builds the
 * ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.companyinfo

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoOnlineRepository

internal class CompanyInfoApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(),
    CompanyInfoOnlineRepository {
    override suspend fun get(params: BaseParams): ApiResponse<CompanyInfo?> = safeCall {
        // The token must be set before get is called, because the !! operator throws a
        // NullPointerException when it is null.
        endpoints.getCompanyInfo(params.token!!)
    }
}
