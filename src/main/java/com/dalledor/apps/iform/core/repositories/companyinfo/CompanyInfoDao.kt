/*
 * Suspending DAO call that returns the company info object and takes no arguments.
 */
package com.dalledor.apps.iform.core.repositories.companyinfo

import com.dalledor.apps.iform.core.data.ZCCompanyInfo

interface CompanyInfoDao {
    suspend fun getCompanyInfo(): ZCCompanyInfo
}
