/*
 * Passes company-info loading unchanged to the injected CompanyInfoDao, with no caching or error
 * handling of its own.
 */
package com.dalledor.apps.iform.core.repositories.companyinfo

import com.dalledor.apps.iform.core.data.ZCCompanyInfo

class SqlCompanyInfoRepository(private val dao: CompanyInfoDao) : CompanyInfoRepository {
    override suspend fun getCompanyInfo(): ZCCompanyInfo = dao.getCompanyInfo()
}
