/*
 * Downloads lookup headers for the given page ids through SyncStepHelper, passing
 * EMApplication.getDatabase() rather than the writable database the other wrappers use.
 */
package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.SyncStepHelper

suspend fun downloadLookupHeaderSuspend(
    pageIds: List<Long>,
    username: String,
    password: String,
    server: String,
) = SyncStepHelper.downloadLookupHeader(
    pageIds,
    username,
    password,
    server,
    EMApplication.getDatabase(),
)
