/*
 * Uploads one record's media as a sync step. It passes the page id, record id and assignment flag,
 * as a Triple in that order, to the prepare-and-upload use case and returns that use case's
 * response unchanged as the step result.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.media.upload.UploadMediaResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class MediaUploadSyncStep (
    mediaPrepareAndUploadUseCase: UseCase<Triple<Long, Long, Boolean>, UploadMediaResponse>,
    private val pageId: Long,
    private val recordId: Long,
    private val isRecordAssigned: Boolean,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : SyncStep<UploadMediaResponse> {

    private val mediaPrepareAndUploadUseCase = mediaPrepareAndUploadUseCase

    override suspend fun perform(): UploadMediaResponse {
        return mediaPrepareAndUploadUseCase.execute(Triple(pageId, recordId, isRecordAssigned))
    }
}
