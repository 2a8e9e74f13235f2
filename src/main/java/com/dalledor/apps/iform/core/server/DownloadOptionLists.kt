/*
 * Downloads option lists through SyncStepHelper, logs any failures, and returns them as one flat
 * list with duplicates removed.
 */
package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback

suspend fun downloadOptionListsSuspend(
    username: String,
    password: String,
    server: String,
    optionListIds: List<Long>,
    callback: ProcessingCallback,
): List<LocalResponse.Failure> {
    // The helper returns failures grouped under Long keys. Both folders and both databases come
    // from EMApplication.
    val errorMap: Map<Long, List<LocalResponse.Failure>> =
        SyncStepHelper.downloadOptionLists(
            username,
            password,
            server,
            optionListIds,
            callback,
            EMApplication.getAttachmentFolder(),
            EMApplication.getMediaFolder(),
            EMApplication.getWriteableDatabase(),
            EMApplication.getCompanyInfoReadableDatabase(),
        )

    // SyncErrorLogger is called only when the map is non-empty, and it receives the map before
    // flattening.
    if (errorMap.isNotEmpty()) {
        SyncErrorLogger.logErrors(errorMap)
    }

    // Flattening drops the keys. distinct() relies on Failure equality, so an equal failure listed
    // under keys 3 and 7 is returned once.
    return errorMap
        .map { it.value }
        .flatten()
        .distinct()
}
