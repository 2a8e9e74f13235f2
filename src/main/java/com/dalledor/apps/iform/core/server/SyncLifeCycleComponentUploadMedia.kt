package com.dalledor.apps.iform.core.server

import com.dalledor.apps.iform.core.EMApplication
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.repository.media.upload.UploadMediaResponse
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

import kotlin.Pair

/*
   Only need the raw data.  Use of the data tells us if this is good or not,
   or what to do upon error or not
 */
internal suspend fun uploadMediaSuspend(
    username: String,
    password: String,
    server: String,
    pageId: Long,
    recordId: Long,
    recordIsAssigned: Boolean
): Pair<Int, List<UploadedMedia>> {
    // The media folder and database come from EMApplication, so callers pass only credentials and
    // record identity.
    val response = SyncStepHelper.uploadMedia(
        username,
        password,
        server,
        pageId,
        recordId,
        recordIsAssigned,
        EMApplication.getMediaFolder(),
        EMApplication.getDatabase()
    )

    // Any non-Success response collapses to -1 with an empty list; the failure detail is dropped
    // here.
    return if (response is UploadMediaResponse.Success) {
        // The count always equals the list size, so a successful upload of nothing gives 0,
        // distinct from the -1 error.
        Pair(response.uploadedMedia.size, response.uploadedMedia)
    } else {
        // indicates an error
        Pair(-1, emptyList())
    }
}
