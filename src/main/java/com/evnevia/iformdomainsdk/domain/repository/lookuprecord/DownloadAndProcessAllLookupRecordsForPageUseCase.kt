/*
 * Downloads lookup records for one page in batches, processes each downloaded JSON record, stores
 * the successful results and collects every failure for the caller. execute splits the ids into
 * chunks, and gatherFlow starts one download per chunk. execute then handles each response as it
 * arrives: successes are processed concurrently, saved and reported to the callback, while
 * failures are tagged with the page and queued. The failure queue is shared for the whole
 * collection and returned with duplicates removed.
 */
package com.evnevia.iformdomainsdk.domain.repository.lookuprecord

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.LookupRecordParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.FailureData
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.LookupCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessRecordParams
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessedRecord
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadAndProcessAllLookupRecordsForPageUseCase(
    private val downloadLookupRecordsUseCase: ApiUseCase<LookupRecordParams, List<JsonObject>>,
    private val processRecordUseCase: UseCase<ProcessRecordParams, ProcessedRecord>,
    private val saveProcessedRecordsUseCase: UseCase<List<ProcessedRecord.Success>, Unit>,
    private val pageLocalRepository: PageLocalRepository,
    private val callback: LookupCallback,
    private val ioDispatcher: CoroutineDispatcher
) : UseCase<Pair<Long, List<Long>>, List<LocalResponse.Failure>> {

    // Downloads every chunk of record ids in parallel and emits each response as it arrives
    private fun gatherFlow(pageId: Long, listOfRecordIds: List<List<Long>>): Flow<LocalResponse<List<JsonObject>>> =
        channelFlow {
            // coroutineScope keeps the channelFlow block open until every launched download has
            // sent its response, so the flow completes only after all chunks have answered.
            coroutineScope {
                for (records in listOfRecordIds) {
                    launch {
                        // send suspends until the collector takes the response, so responses are
                        // handled one at a time, in the order the downloads complete rather than
                        // chunk order.
                        send(
                            downloadLookupRecordsUseCase.execute(
                                LookupRecordParams(
                                    pageId = pageId,
                                    recordIds = records
                                )
                            )
                        )
                    }
                }
            }
        }

    /**
     * params.first is the page id and params.second is the list of record ids to fetch.
     */
    override suspend fun execute(params: Pair<Long, List<Long>>): List<LocalResponse.Failure> {
        val failures: ConcurrentLinkedQueue<LocalResponse.Failure> = ConcurrentLinkedQueue()
        // Makes batches of at most 100 ids, so 250 ids give chunks of 100, 100 and 50. An empty
        // list gives no chunks, no downloads and an empty result.
        val listOfRecordIds = params.second.chunked(100)

        // The cast throws if the stored attribute is null or not a String.
        val pageLabel = pageLocalRepository.getAttribute(
            pageId = params.first,
            attribute = "LABEL",
        ) as String


        withContext(ioDispatcher) {
            gatherFlow(
                pageId = params.first,
                listOfRecordIds = listOfRecordIds
            ).collect {
                when (it) {
                    is LocalResponse.Success -> {
                        // async runs in the withContext scope, so all records of one response are
                        // processed concurrently, and awaitAll waits for every one before anything
                        // is saved.
                        it.data.map { value ->
                            async {
                                processRecordUseCase.execute(
                                    ProcessRecordParams(
                                        pageId = params.first,
                                        pageLabel = pageLabel,
                                        jsonRecord = value,
                                        isLookup = true
                                    )
                                )
                            }
                        }.awaitAll().let { results ->
                            results.filterIsInstance(ProcessedRecord.Success::class.java)
                                .takeIf(List<ProcessedRecord.Success>::isNotEmpty)
                                ?.apply {
                                    // Runs only when at least one record succeeded; the callback
                                    // receives the number of records saved from this response.
                                    saveProcessedRecordsUseCase.execute(this)
                                    callback.processingComplete(this.count())
                                }

                            // Each Error result carries its own list of failures; these lists are
                            // flattened into the shared queue.
                            results.filterIsInstance(ProcessedRecord.Error::class.java)
                                .map { errors -> errors.list }
                                .flatten()
                                .takeIf(List<LocalResponse.Failure>::isNotEmpty)
                                ?.apply {
                                    failures.addAll(this)
                                }
                        }
                    }

                    is LocalResponse.Failure -> {
                        // Download failures are stamped with the page id and label so the caller
                        // can tell which page failed.
                        it.pageId = params.first
                        it.failureData = FailureData.PageFailure(
                            pageId = params.first,
                            pageLabel = pageLabel
                        )

                        failures.add(it)
                    }

                    else -> Unit
                }
            }
        }

        // distinct uses Failure equality, so a failure reported more than once is returned only
        // once.
        return failures.distinct()
    }
}
