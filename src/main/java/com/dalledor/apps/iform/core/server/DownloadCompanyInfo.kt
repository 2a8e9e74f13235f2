/*
 * Downloads company info into the caller's local repository through SyncStepHelper. Unlike the
 * other wrappers, it adds no storage from EMApplication.
 */
package com.dalledor.apps.iform.core.server

import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository

suspend fun downloadCompanyInfoSuspend(
    localRepo: CompanyInfoLocalRepository,
    username: String,
    password: String,
    server: String,
) = SyncStepHelper.downloadCompanyInfo(localRepo, username, password, server)
