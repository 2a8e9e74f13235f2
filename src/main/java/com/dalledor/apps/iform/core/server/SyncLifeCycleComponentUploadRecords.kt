/*
 * Forwards a record upload to SyncStepHelper.uploadRecords, adding the writable database,
 * company-info readable database and media folder from EMApplication to the caller's credentials,
 * device id and callbacks.
 */
package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.repository.RecordUploadCallback
import com.evnevia.iformdomainsdk.domain.repository.TotalToProcessCallback

/**
 * The return type is inferred from SyncStepHelper.uploadRecords, so its result reaches the caller
 * unchanged.
 */
internal suspend fun uploadRecordsSuspend(
    username: String,
    password: String,
    server: String,
    deviceId: String,
    deleteOnUpload: Boolean,
    totalCallback: TotalToProcessCallback,
    uploadCallback: RecordUploadCallback
) = SyncStepHelper.uploadRecords(
    username,
    password,
    server,
    EMApplication.getWriteableDatabase(),
    EMApplication.getCompanyInfoReadableDatabase(),
    EMApplication.getMediaFolder(),
    deviceId,
    deleteOnUpload,
    totalCallback,
    uploadCallback
)
