/*
 * Uploads one locally stored record to the server and records the outcome locally. The record is
 * loaded first, then its media is uploaded, and only then is the request body built from the
 * record plus the uploaded media list. A record that already has a server id is sent through the
 * update call; any other record is sent through the create call. On failure, media already sent is
 * deleted on the server and failures are tagged with the page id and label. On success it stores
 * the server id and upload status, queues post-processing for top-level records, and may disable
 * single-submission pages.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.upload

import android.content.ContentValues
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.datafield.DatafieldSqlRepository
import com.evnevia.iformdomainsdk.domain.DeleteMediaParams
import com.evnevia.iformdomainsdk.domain.RecordUploadParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.FailureData
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.RecordUploadCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.upload.UploadMediaResponse
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessingLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessingRecord
import com.evnevia.iformdomainsdk.domain.repository.record.RecordLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.RecordUploadBody
import com.evnevia.iformdomainsdk.domain.repository.record.UploadRecord
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

/**
 * deleteOnUpload is the default for queuing local removal after upload; on success, the page's
 * REFERENCE_ID_4 attribute can override it.
 */
class UploadRecordUseCase(
    private val createRecordUseCase: ApiUseCase<RecordUploadParams, List<JsonObject>>,
    private val updateRecordUseCase: ApiUseCase<RecordUploadParams, List<JsonObject>>,
    private val prepareRecordUseCase: UseCase<Pair<UploadRecord, List<UploadedMedia>>, RecordUploadBody>,
    private val mediaPrepareAndUploadCase: UseCase<Triple<Long, Long, Boolean>, UploadMediaResponse>,
    private val deleteMediaUseCase: ApiUseCase<DeleteMediaParams, List<JsonObject>>,
    private val recordLocalRepository: RecordLocalRepository,
    private val postProcessingLocalRepository: PostProcessingLocalRepository,
    private val mediaLocalRepository: MediaLocalRepository,
    private val pageLocalRepository: PageLocalRepository,
    private val datafieldSqlRepository: DatafieldSqlRepository,
    private val uploadCallback: RecordUploadCallback,
    private val deleteOnUpload: Boolean
) : UseCase<UploadRecordParams, UploadRecordResponse> {

    override suspend fun execute(params: UploadRecordParams): UploadRecordResponse {
        val record = recordLocalRepository.getRecordReadyForUpload(params)
            ?: return UploadRecordResponse.Error(listOf(LocalResponse.Failure("Unable to locate local record with id ${params.recordId}")))
        // A positive parentId marks a child record, whose parentPageId is the parent's PAGE_ID
        // attribute read as a Long, or 0 when that attribute is null.
        if (record.parentId > 0) {
            record.parentPageId =
                recordLocalRepository.getAttribute(record.parentId, "PAGE_ID")
                    ?.toLong() ?: 0
        } else {
            record.parentPageId = 0
        }
        // This status is set only on the in-memory record and is not written here; the success
        // path replaces it with 100 or 200 before persisting.
        record.uploadStatus = 1

        // The Triple carries the page id, the local record id and whether the record already
        // exists on the server.
        val mediaUploadResponse = mediaPrepareAndUploadCase.execute(
            Triple(record.pageId, record.id, record.serverRecordId > 0)
        )

        val uploadedMedia = when (mediaUploadResponse) {
            is UploadMediaResponse.Success -> {
                mediaUploadResponse.uploadedMedia
            }
            is UploadMediaResponse.Error -> {
                // When media upload partly fails, the URLs that did upload are deleted on the
                // server before the media failures are returned.
                deleteMediaUseCase.execute(
                    DeleteMediaParams(
                        pageId = record.pageId,
                        urls = mediaUploadResponse.successUrls.map { JsonObject().apply { addProperty("url", it) } }
                    )
                )
                // apply tags each failure object in place and returns the same list, so the caller
                // sees page id and label on every failure.
                return UploadRecordResponse.Error(mediaUploadResponse.failures.apply {
                    forEach {
                        it.failureData = FailureData.PageFailure(
                            record.pageId,
                            pageLocalRepository.getAttribute(record.pageId, "LABEL")
                        )
                    }
                })
            }
            else -> return UploadRecordResponse.Error(
                listOf(
                    LocalResponse.Failure(
                        "Unable to locate local record with id ${params.recordId}"
                    )
                )
            )
        }

        // Only for records already on the server, the datafield ids of the uploaded media are kept
        // so their local datafields, blobs and files can be removed after a successful upload; new
        // records collect none.
        val oldDatafieldIds = if (record.serverRecordId > 0L) {
            uploadedMedia.map { it.datafieldId }
        } else {
            emptyList()
        }

        val recordBody = prepareRecordUseCase.execute(
            Pair(
                record,
                uploadedMedia
            )
        )
        // A serverRecordId of 0 or below means the record is new, so create is used; for example,
        // serverRecordId 57 routes to update.
        val response = if (record.serverRecordId > 0) {
            updateRecordUseCase.execute(
                params = RecordUploadParams(
                    pageId = record.pageId,
                    body = recordBody
                )
            )
        } else {
            createRecordUseCase.execute(
                params = RecordUploadParams(
                    pageId = record.pageId,
                    body = recordBody
                )
            )
        }
        // This runs after either call, whatever its outcome, before the response is inspected.
        uploadCallback.callDeleteMediaIfAny(record.id, record.pageId)
        return when (response) {
            is LocalResponse.Failure -> {
                // Each uploaded media URL is wrapped as an object with a single url property, the
                // same shape used in the media-failure branch.
                val uploadedUrls = uploadedMedia.map { JsonObject().apply { addProperty("url", it.url) } }
                if (uploadedUrls.isNotEmpty()) {
                    deleteMediaUseCase.execute(
                        params = DeleteMediaParams(
                            record.pageId,
                            uploadedUrls
                        )
                    )
                }

                response.pageId = record.pageId
                // A 404 for a record already known to the server marks it and its children as synced
                if (response.httpCode == 404 && record.serverRecordId > 0) {
                    // 100 is the same status the success path stores for an uploaded record
                    // without ready children.
                    recordLocalRepository.updateRecord(record.id, ContentValues(1).apply {
                        put("UPLOADSTATUS", 100)
                    })
                    recordLocalRepository.getAllChildRecordIds(
                        record.id
                    ).forEach {
                        recordLocalRepository.updateRecord(it, ContentValues(1).apply {
                            put("UPLOADSTATUS", 100)
                        })
                    }
                    // Only top-level records are queued for removal here, and only from
                    // deleteOnUpload; the page's REFERENCE_ID_4 override is not consulted in this
                    // branch.
                    if (record.parentId == 0L && deleteOnUpload) {
                        postProcessingLocalRepository.insertPostProcessingRecord(
                            PostProcessingRecord(record.id, PostProcessingRecord.ACTION_REMOVE)
                        )
                    }
                }
                response.failureData = FailureData.PageFailure(
                    record.pageId,
                    pageLocalRepository.getAttribute(record.pageId, "LABEL")
                )
                // Even after the 404 handling marks records as synced, the caller still receives
                // an Error.
                return UploadRecordResponse.Error(listOf(response))
            }
            is LocalResponse.Success -> {
                // The server id is the "id" of the first object in the response data, also copied
                // into record.serverRecordId; for example, data [{"id": 42}] gives serverId 42.
                val serverId =
                    ((response.data[0] as JsonObject)["id"] as JsonElement).asLong.apply {
                        record.serverRecordId = this
                    }
                record.uploadStatus = 100
                // Child records are linked to this record's new server id so their own uploads can
                // reference it.
                recordLocalRepository.updateChildrenServerParentId(record.id, serverId)
                var removeData = false
                if (record.parentId == 0L) {// parent records require server post-processing
                    postProcessingLocalRepository.insertPostProcessingRecord(
                        PostProcessingRecord(
                            record.id,
                            PostProcessingRecord.ACTION_REQUIRES_SERVER_POST_PROCESSING
                        )
                    )
                    // Status 200 instead of 100 marks a top-level record whose child records are
                    // ready for upload.
                    if (recordLocalRepository.dataRecordHasReadyChildRecords(record.id)) {
                        record.uploadStatus = 200
                    }

                    // The page's REFERENCE_ID_4 overrides the default delete-on-upload setting
                    removeData =
                        when (pageLocalRepository.getAttribute(
                            record.pageId,
                            "REFERENCE_ID_4"
                        )) {
                            "RECORD_DELETE_ON_UPLOAD" -> true
                            "RECORD_NO_DELETE_ON_UPLOAD" -> false
                            else -> deleteOnUpload
                        }
                    if (removeData) {
                        postProcessingLocalRepository.insertPostProcessingRecord(
                            PostProcessingRecord(record.id, PostProcessingRecord.ACTION_REMOVE)
                        )
                    }
                }

                // removeData can only be true for top-level records, and oldDatafieldIds is only
                // non-empty for records that had a server id and uploaded media, so both must hold
                // for this cleanup.
                if (removeData && oldDatafieldIds.isNotEmpty()) {
                    oldDatafieldIds.forEach {
                        datafieldSqlRepository.deleteDatafield(it)
                        datafieldSqlRepository.deleteBlob(it)
                        mediaLocalRepository.deleteFile(it)
                    }
                }

                // Server id and final status, 100 or 200 for top-level records and 100 for child
                // records, are persisted together in one update.
                recordLocalRepository.updateRecord(
                    record.id,
                    ContentValues(2).apply {
                        put("SERVER_ID", serverId)
                        put("UPLOADSTATUS", record.uploadStatus)
                    }
                )
                // A page whose REFERENCE_ID_1 contains PAGETYPE_SINGLESUBMISSION is disabled after
                // its record uploads, so it accepts only one submission.
                if (pageLocalRepository.getAttribute(
                        record.pageId,
                        "REFERENCE_ID_1"
                    ).contains("PAGETYPE_SINGLESUBMISSION")
                ) {
                    pageLocalRepository.updatePage(record.pageId, ContentValues(1).apply {
                        put("IS_DISABLED", true)
                    })
                }
                // uploadComplete is called only on this success path; neither failure branch calls
                // it.
                uploadCallback.uploadComplete()
                // The caller receives the same first response object the server id was read from.
                return UploadRecordResponse.Success(response.data[0] as JsonObject)
            }
            else -> UploadRecordResponse.Error(
                listOf(
                    LocalResponse.Failure(
                        "Unable to locate local record with id ${params.recordId}"
                    )
                )
            )
        }
    }
}
