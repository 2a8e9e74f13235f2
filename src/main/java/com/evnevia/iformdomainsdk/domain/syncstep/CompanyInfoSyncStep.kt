/*
 * Downloads company info through an API use case and, as one sync step, stores it in the local
 * repository.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository

class CompanyInfoSyncStep(
    downloadCompanyInfoUseCase: ApiUseCase<BaseParams, CompanyInfo>,
    private val companyInfoLocalRepository: CompanyInfoLocalRepository) : SyncStep<LocalResponse<CompanyInfo>> {

    private val downloadCompanyInfoUseCase = downloadCompanyInfoUseCase

    override suspend fun perform(): LocalResponse<CompanyInfo> {
        // The when needs no else branch, so Success and Failure are the only cases. On success the
        // result is whatever the local save returns, not the downloaded data; on failure the
        // download failure is returned and nothing is saved.
        return when(val result = downloadCompanyInfoUseCase.execute(BaseParams(null))) {
            is LocalResponse.Success -> {
                companyInfoLocalRepository.save(result.data)
            }
            is LocalResponse.Failure -> {
                result
            }
        }
    }
}
