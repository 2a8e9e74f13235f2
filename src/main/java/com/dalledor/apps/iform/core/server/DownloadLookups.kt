/*
 * Downloads lookup records through SyncStepHelper, adding the writable database, company-info
 * database, media folder and package name from EMApplication.
 */
package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.repository.LookupCallback

/**
 * downloadList goes to the helper unchanged, and the helper reports progress through callback.
 */
suspend fun downloadLookupsSuspend(
    username: String,
    password: String,
    server: String,
    downloadList: List<Pair<Long, List<Long>>>,
    callback: LookupCallback,
) = SyncStepHelper.downloadLookupRecords(
    username,
    password,
    server,
    downloadList,
    EMApplication.getWriteableDatabase(),
    EMApplication.getCompanyInfoReadableDatabase(),
    EMApplication.getMediaFolder(),
    Constants.PACKAGE_NAME,
    callback,
)
