/*
 * Local company info store: save takes the info itself, get takes Unit as its key; both answer
 * with LocalResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.companyinfo

import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.Save

interface CompanyInfoLocalRepository : Save<CompanyInfo, LocalResponse<CompanyInfo>>, Get<Unit, LocalResponse<CompanyInfo>> {
    suspend fun getRsaKey(): String?
}
