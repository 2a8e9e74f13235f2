/*
 * Outcome of uploading media: either the uploaded media list, or an error with the URLs that
 * succeeded and the failures.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

sealed class UploadMediaResponse {
    data class Success(val uploadedMedia: List<UploadedMedia>) : UploadMediaResponse()
    /**
     * Keeps successful URLs next to the failures, so callers need not discard media that did
     * upload.
     */
    data class Error(
        val successUrls: List<String>,
        val failures: List<LocalResponse.Failure>
    ) : UploadMediaResponse()
}
