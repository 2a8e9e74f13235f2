/*
 * Downloads assigned records by passing the credentials, server, callback and assignment list to
 * SyncStepHelper, along with the application's storage.
 */
package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.repository.AssignedRecordCallback
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment

/**
 * The return type is whatever SyncStepHelper.downloadAssignedRecords returns. The writable
 * database, company-info database and media folder are read from EMApplication on each call.
 */
suspend fun downloadAssignedRecordsSuspend(
    username: String,
    password: String,
    server: String,
    callback: AssignedRecordCallback,
    assignedRecords: List<RecordAssignment>,
) = SyncStepHelper.downloadAssignedRecords(
    username,
    password,
    server,
    callback,
    EMApplication.getWriteableDatabase(),
    EMApplication.getCompanyInfoReadableDatabase(),
    EMApplication.getMediaFolder(),
    Constants.PACKAGE_NAME,
    assignedRecords,
)
