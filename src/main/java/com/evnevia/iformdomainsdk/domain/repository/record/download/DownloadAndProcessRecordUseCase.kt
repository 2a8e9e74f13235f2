/*
 * Downloads, processes and stores every record assigned across a batch of assignments, and reports
 * progress through a callback. Each record is fetched by page and server id, then handed to the
 * processing use case. It is then either collected as a success or recorded as a failed assignment
 * id with its failure responses. Successes are saved together only after the loop ends. The
 * caller's assignment id list is then stripped of failed ids and returned with the distinct
 * failures.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.download

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.GetRecordParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.AssignedRecordCallback
import com.evnevia.iformdomainsdk.domain.repository.FailureData
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentLinkedQueue

class DownloadAndProcessRecordUseCase(
    private val downloadRecordUseCase: ApiUseCase<in GetRecordParams, JsonObject>,
    private val processRecordUseCase: UseCase<in ProcessRecordParams, out ProcessedRecord>,
    private val saveProcessedRecordsUseCase: UseCase<in List<ProcessedRecord.Success>, Unit>,
    private val pageLocalRepository: PageLocalRepository,
    private val callback: AssignedRecordCallback,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : UseCase<DownloadAndProcessParams, ProcessedRecordsResponse> {

    /**
     * Runs the whole batch on the IO dispatcher, handling records one after another.
     */
    override suspend fun execute(parameters: DownloadAndProcessParams): ProcessedRecordsResponse =
        withContext(ioDispatcher) {

        val failedRecordIds = ConcurrentLinkedQueue<Long>()
        val processedRecords = ConcurrentLinkedQueue<ProcessedRecord.Success>()
        val failureResponses = ConcurrentLinkedQueue<LocalResponse.Failure>()

        // Reports the total record count across all assignments before any download starts; for
        // example, assignments holding 3 and 2 records report 5, and with no records the callback
        // is not called.
        parameters.recordAssignments.flatMap { it.assignedRecords }.size.takeIf { it > 0 }
            ?.let { callback.totalDownloads(it) }

        // Process all assigned records
        parameters.recordAssignments.apply {
            forEach { assignment ->
                assignment.assignedRecords.forEach { assignedRecord ->
                    val label =
                        pageLocalRepository.getAttribute(assignment.serverRecordPageId, "LABEL")

                    // Response kinds other than Success and Failure fall into the empty branch, so
                    // that record is neither saved nor marked failed and its assignment id stays
                    // in the result.
                    when (val recordResponse = downloadRecordUseCase.execute(
                        GetRecordParams(
                            assignment.serverRecordPageId,
                            assignedRecord.serverRecordId
                        )
                    )) {
                        is LocalResponse.Success<*> -> {
                            //process
                            when (val processedJsonChildren =
                                processRecordUseCase.execute(
                                    ProcessRecordParams(
                                        assignment.serverRecordPageId,
                                        label,
                                        recordResponse.data as JsonObject,
                                        false
                                    )
                                )) {
                                is ProcessedRecord.Success -> {
                                    // Only successful processing advances the progress callback,
                                    // so after any failure the processed count stays below the
                                    // announced total.
                                    processedRecords.add(processedJsonChildren)
                                    callback.recordProcessed()
                                }

                                is ProcessedRecord.Error -> {
                                    // A processing error marks the assignment failed and carries
                                    // over every failure the processor reported.
                                    failedRecordIds.add(assignedRecord.assignmentId)
                                    failureResponses.addAll(processedJsonChildren.list)
                                }
                            }
                        }

                        is LocalResponse.Failure -> {
                            failedRecordIds.add(assignedRecord.assignmentId)
                            // A download failure is tagged in place with the page id and a page
                            // failure holding the page's label.
                            recordResponse.pageId = assignment.serverRecordPageId
                            recordResponse.failureData =
                                FailureData.PageFailure(
                                    assignment.serverRecordPageId,
                                    label
                                )
                            failureResponses.add(recordResponse)
                        }

                        else -> {}
                    }

                }
            }
        }
        // Saving runs once after all downloads, even when the list is empty.
        saveProcessedRecordsUseCase.execute(processedRecords.toList())
        // Mutates the caller's own list and removes every occurrence of a failed id; [1, 2, 3]
        // with assignment 2 failing becomes [1, 3].
        parameters.allAssignmentIds.removeAll(failedRecordIds.toSet())


        // Returns that same trimmed list and drops failures that are equal to one another.
        ProcessedRecordsResponse(
            parameters.allAssignmentIds,
            failureResponses.distinct()
        )
    }
}
