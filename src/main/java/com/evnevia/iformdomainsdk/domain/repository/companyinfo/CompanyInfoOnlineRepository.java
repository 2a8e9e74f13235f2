/*
 * Reads CompanyInfo using only the shared BaseParams, returning it wrapped in ApiResponse through
 * the Get contract.
 */
package com.evnevia.iformdomainsdk.domain.repository.companyinfo;

import com.evnevia.iformdomainsdk.domain.BaseParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

public interface CompanyInfoOnlineRepository extends Get<BaseParams, ApiResponse<? extends CompanyInfo>> {
}
