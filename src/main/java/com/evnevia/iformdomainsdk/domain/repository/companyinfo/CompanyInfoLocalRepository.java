package com.evnevia.iformdomainsdk.domain.repository.companyinfo;

import com.evnevia.iformdomainsdk.domain.repository.Get;
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse;
import com.evnevia.iformdomainsdk.domain.repository.Save;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Local company info store; reads take Unit because only one record is kept.
 */
public interface CompanyInfoLocalRepository extends Save<CompanyInfo, LocalResponse<? extends CompanyInfo>>, Get<Unit, LocalResponse<? extends CompanyInfo>> {
    /**
     * Returns the company's stored RSA key as a string.
     */
    Object getRsaKey(Continuation<? super String> continuation);
}
