package com.dalledor.apps.iform.core.repositories.companyinfo;

import com.dalledor.apps.iform.core.data.ZCCompanyInfo;

import kotlin.coroutines.Continuation;

public interface CompanyInfoRepository {
    Object getCompanyInfo(Continuation<? super ZCCompanyInfo> continuation);
}
