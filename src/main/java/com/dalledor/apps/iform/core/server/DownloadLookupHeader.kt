package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.SyncStepHelper

/**
 * Unlike the other downloads, this passes EMApplication.getDatabase() rather than the writeable
 * database.
 */
suspend fun downloadLookupHeader(
    pageIds: List<String>,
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
