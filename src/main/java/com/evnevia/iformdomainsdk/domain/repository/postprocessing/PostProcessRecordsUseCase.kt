/*
 * Sends locally flagged records through server-side post-processing, then deletes records queued
 * for removal, and returns the failures it collected. All work runs on the injected IO dispatcher
 * in two phases. First, one coroutine per distinct post-processing entry calls the API use case;
 * when the server returns a matching id, it marks the record uploaded and drops its entry. Second,
 * only if the first phase produced no failures, one coroutine per removal entry deletes the local
 * record. Progress reaches the callback as one total, then one completion per confirmed record.
 */
package com.evnevia.iformdomainsdk.domain.repository.postprocessing

import android.content.ContentValues
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.PostProcessingParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.FailureData
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.PostProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.Record
import com.evnevia.iformdomainsdk.domain.repository.record.RecordLocalRepository
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PostProcessRecordsUseCase(
    private val postProcessRecordUseCase: ApiUseCase<PostProcessingParams, JsonObject>,
    private val postProcessingLocalRepository: PostProcessingLocalRepository,
    private val recordLocalRepository: RecordLocalRepository,
    private val pageLocalRepository: PageLocalRepository,
    private val deleteLocalRecordUseCase: UseCase<Long, Unit>,
    private val postProcessingCallback: PostProcessingCallback,
    private val ioDispatcher: CoroutineDispatcher
) : UseCase<Unit, List<LocalResponse.Failure>> {

    /**
     * The Unit params are ignored; the result is the collected failures with duplicates removed by
     * equality, and it is empty when every call succeeded.
     */
    override suspend fun execute(params: Unit): List<LocalResponse.Failure> {
        // A concurrent queue is used because coroutines launched on the IO dispatcher may add
        // failures at the same time.
        val failures = ConcurrentLinkedQueue<LocalResponse.Failure>()
        val processedRecords = ConcurrentLinkedQueue<Record>()

        withContext(ioDispatcher) {
            // Converting to a HashSet drops equal entries, so each one is posted once and the
            // reported total matches the number of launched jobs.
            postProcessingLocalRepository.getPostProcessingRecordsForAction(
                PostProcessingRecord.ACTION_REQUIRES_SERVER_POST_PROCESSING
            ).toHashSet().run {
                // The total is reported before any job starts; for example, three distinct entries
                // give total(3).
                postProcessingCallback.total(size)
                // map collects the launched Jobs so that joinAll can wait for every
                // post-processing call before the removal phase is considered.
                map { postProcessingRecord ->
                    launch {
                        // When the record is missing locally, the job does nothing: it records no
                        // failure and sends no completion.
                        recordLocalRepository.get(
                            postProcessingRecord.dataRecordId
                        )?.let { recordToPostProcess ->
                            if (!recordLocalRepository.dataRecordHasReadyChildRecords(
                                    recordToPostProcess.id
                                )
                            ) {
                                // Records that still have ready child records are skipped, and
                                // their entry stays for a later run.
                                when (
                                    val postProcessingResponse = postProcessRecordUseCase.execute(
                                        PostProcessingParams(
                                            recordToPostProcess.pageId,
                                            recordToPostProcess.serverId
                                        )
                                    )
                                ) {
                                    is LocalResponse.Success -> {
                                        val data = postProcessingResponse.data as JsonObject

                                        if (data.has("id")) {
                                            val postProcessId = data["id"].asLong

                                            // Completion requires the server to echo the same id;
                                            // for example, serverId 42 with response id 42
                                            // completes, while id 43 or no id leaves the entry and
                                            // status unchanged and records no failure.
                                            if (postProcessId == recordToPostProcess.serverId) {
                                                recordToPostProcess.uploadStatus = 100
                                                // The entry is removed before the status is
                                                // persisted, so the record will not be posted again
                                                // by a later run.
                                                postProcessingLocalRepository
                                                    .removePostProcessingRecord(
                                                        postProcessingRecord
                                                    )
                                                // Only the UPLOADSTATUS column is written, which is
                                                // why the capacity is one.
                                                val cv = ContentValues(1).apply {
                                                    put(
                                                        "UPLOADSTATUS",
                                                        recordToPostProcess.uploadStatus
                                                    )
                                                }
                                                recordLocalRepository.updateRecord(
                                                    recordToPostProcess.id,
                                                    cv
                                                )
                                                processedRecords.add(recordToPostProcess)
                                                // Completion fires only on this path, so the
                                                // completion count can end below the reported total.
                                                postProcessingCallback.processingComplete()
                                            }
                                        }
                                    }
                                    is LocalResponse.Failure -> {
                                        // The failure is enriched in place with the page id and
                                        // the page's LABEL attribute, so the caller can tell which
                                        // page failed.
                                        postProcessingResponse.apply {
                                            pageId = recordToPostProcess.pageId
                                            val label = pageLocalRepository.getAttribute(
                                                recordToPostProcess.pageId,
                                                "LABEL"
                                            ) as String
                                            failureData = FailureData.PageFailure(
                                                recordToPostProcess.pageId,
                                                label
                                            )
                                        }

                                        failures.add(postProcessingResponse)
                                    }
                                }
                            }
                        }
                    }
                }
            }.joinAll()

            // Removals run only when every record was post-processed without failure
            if (failures.isNotEmpty()) return@withContext failures.distinct()

            // Removal entries are not deduplicated, unlike the post-processing entries.
            postProcessingLocalRepository.getPostProcessingRecordsForAction(
                PostProcessingRecord.ACTION_REMOVE
            ).map { postProcessingRecord ->
                launch {
                    // A record that still has ready child records keeps both itself and its
                    // removal entry.
                    if (recordLocalRepository.dataRecordHasReadyChildRecords(
                            postProcessingRecord.dataRecordId
                        )
                    ) return@launch
                    // The entry is removed before the local record is deleted through the delete
                    // use case.
                    postProcessingLocalRepository.removePostProcessingRecord(
                        postProcessingRecord
                    )
                    deleteLocalRecordUseCase.execute(
                        postProcessingRecord.dataRecordId
                    )
                }
            }.joinAll()
        }

        // The result is also reached after a successful removal phase, when failures is empty and
        // the result is an empty list.
        return failures.distinct()
    }
}
