package com.dalledor.apps.iform.core.repositories.companyinfo;

import com.dalledor.apps.iform.core.data.ZCCompanyInfo;

import kotlin.coroutines.Continuation;

public interface CompanyInfoDao {
    Object getCompanyInfo(Continuation<? super ZCCompanyInfo> continuation);
}
