/*
 * Downloads the user header through SyncStepHelper, passing the writable user database and the
 * readable company-info database with the credentials.
 */
package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.SyncStepHelper

internal suspend fun getUserHeaderSuspend(username: String, password: String, server: String) =
    SyncStepHelper.downloadUserHeader(
        username, password,
        server, EMApplication.getWriteableDatabase(),
        EMApplication.getCompanyInfoReadableDatabase()
    )
