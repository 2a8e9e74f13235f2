/*
 * Downloads pages and their elements through SyncStepHelper, logs any failures, and returns them
 * flattened with duplicates removed, the same way as the option-list wrapper.
 */
package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback

suspend fun downloadPagesElementsSuspend(
    username: String,
    password: String,
    server: String,
    pageIds: List<Long>,
    lookupPageIds: List<Long>,
    isSub: Boolean,
    callback: ProcessingCallback,
): List<LocalResponse.Failure> {
    // pageIds, lookupPageIds and isSub are passed on as given, together with the package name,
    // folders and databases from EMApplication.
    val errorMap =
        SyncStepHelper.downloadPagesAndElements(
            username, password, server,
            Constants.PACKAGE_NAME,
            pageIds, lookupPageIds, isSub,
            callback, EMApplication.getAttachmentFolder(), EMApplication.getMediaFolder(),
            EMApplication.getWriteableDatabase(), EMApplication.getCompanyInfoReadableDatabase(),
        )
    if (errorMap.isNotEmpty()) {
        SyncErrorLogger.logErrors(errorMap)
    }
    // Keys are discarded. An empty map skips logging and yields an empty list, so an empty result
    // means the helper reported no failures.
    return errorMap
        .map { it.value }
        .flatten()
        .distinct()
}
