/*
 * Reconciles each page's server lookup header with the record ids held locally, deciding per page
 * which server records to fetch and which local records to remove. perform starts one coroutine
 * per page id on the IO dispatcher. Each one reads request params and client ids from the local
 * repository and calls the download use case. Results go into shared concurrent queues, which
 * become a LookupHeaderSyncStepReturnData once every page has finished.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeader
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeaderHelperLocalRepository
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

// downloads the lookup headers of each page and returns the ids to download, the local record ids
// to delete and a list of failed responses
class LookupHeaderSyncStep (
    downloadLookupHeadUseCase: ApiUseCase<LookupHeaderParams, LookupHeader>,
    private val recordLocalRepository: LookupHeaderHelperLocalRepository,
    private val pageIds: List<Long>
) : SyncStep<LookupHeaderSyncStepReturnData> {

    private val downloadLookupHeadUseCase = downloadLookupHeadUseCase

    override suspend fun perform(): LookupHeaderSyncStepReturnData {
        // All page coroutines write to these queues at once, possibly from different IO threads,
        // so they must be thread-safe; the plain lists inside each async block are never shared
        // between pages.
        val tempRecordIdsToDelete = ConcurrentLinkedQueue<Long>()
        val tempIdsToDownloadXmlRpc = ConcurrentLinkedQueue<Array<Any>>()
        val tempIdsToDownloadApi = ConcurrentLinkedQueue<Pair<Long, List<Long>>>()
        val tempFailureList = ConcurrentLinkedQueue<LocalResponse.Failure>()
        return withContext(Dispatchers.IO) {
            // awaitAll waits for every page, but an exception thrown inside a page (as opposed to
            // a Failure response) propagates out of perform instead of landing in the failure
            // list.
            pageIds.map { pageId ->
                async {
                    val requestData = recordLocalRepository.getLookupHeaderParams(pageId)
                    val idsToDownload = mutableListOf<Long>()

                    val response = downloadLookupHeadUseCase.execute(requestData)
                    if (response is LocalResponse.Success<LookupHeader>) {
                        val lookupHeader = response.data

                        // A server count of zero deletes every local record of the page, downloads
                        // nothing and adds no entry to the API list.
                        if (lookupHeader.totalRecordCountServer == 0) {
                            val localIds = recordLocalRepository.getLocalRecordIdsForPage(pageId)
                            tempRecordIdsToDelete.addAll(localIds)
                        } else {
                            val tempIdsToDelete = mutableListOf<Long>()
                            val uniqueIdsData = recordLocalRepository.getClientIds(pageId)

                            // Deletion runs only when lessEqualModDate has ids. It removes local
                            // records whose server id is in neither lessEqualModDate nor
                            // greaterThanModDate: local [1,2,5] with lessEqual [1] and greater [2]
                            // deletes the record for 5. With an empty lessEqualModDate, nothing is
                            // deleted here.
                            if (lookupHeader.lessEqualModDate.isNotEmpty()) {
                                tempIdsToDelete.addAll(lookupHeader.lessEqualModDate)
                                tempIdsToDelete.addAll(lookupHeader.greaterThanModDate)
                                val list2ToRemove = uniqueIdsData.allServerIds.toMutableList()
                                list2ToRemove.removeAll(tempIdsToDelete)
                                val localIdsToDelete =
                                    recordLocalRepository.getLocalRecordIdsForPageAndServerIds(
                                        pageId,
                                        list2ToRemove
                                    )
                                tempRecordIdsToDelete.addAll(localIdsToDelete)
                            }

                            // Every id newer than the modification date is fetched
                            // unconditionally; each XML-RPC entry is [server id, page id, 1] with
                            // both ids narrowed to Int.
                            lookupHeader.greaterThanModDate.forEach {
                                val idToDownload = arrayOf<Any>(
                                    it.toInt(),
                                    pageId.toInt(),
                                    1
                                )
                                tempIdsToDownloadXmlRpc.add(idToDownload)
                                idsToDownload.add(it)
                            }

                            // Ids at the modification date are fetched unless the local store
                            // already holds them at its max modified date.
                            val list3ToProcess = lookupHeader.equalToModDate.toMutableList()
                            if (list3ToProcess.isNotEmpty()) {
                                list3ToProcess.removeAll(uniqueIdsData.lookupServerIdsEqualToMaxModifiedDate)
                                list3ToProcess.forEach {
                                    val idToDownload = arrayOf<Any>(
                                        it.toInt(),
                                        pageId.toInt(),
                                        1
                                    )
                                    tempIdsToDownloadXmlRpc.add(idToDownload)
                                    idsToDownload.add(it)
                                }
                            }

                            // The remaining lessEqualModDate ids are fetched only if they are not
                            // held locally at all: lessEqual [1,2,3], equal [3] and local older
                            // [1] leave [2].
                            val list4ToProcess = lookupHeader.lessEqualModDate.toMutableList()
                            list4ToProcess.removeAll(lookupHeader.equalToModDate)
                            list4ToProcess.removeAll(uniqueIdsData.lookupServerIdsEqualToMaxModifiedDate)
                            list4ToProcess.removeAll(uniqueIdsData.lookupServerIdsOlderThanMaxModifiedDate)
                            list4ToProcess.forEach {
                                val idToDownload = arrayOf<Any>(
                                    it.toInt(),
                                    pageId.toInt(),
                                    1
                                )
                                tempIdsToDownloadXmlRpc.add(idToDownload)
                                idsToDownload.add(it)
                            }

                            // One pair is added for each page that reaches this branch, even when
                            // idsToDownload is empty.
                            tempIdsToDownloadApi.add(Pair(pageId, idsToDownload))
                        }
                    } else if (response is LocalResponse.Failure) {
                        // A Failure only skips this page's reconciliation; the other pages still
                        // run and contribute their results.
                        tempFailureList.add(response)
                    }
                }

            }.awaitAll()
            // Entries follow the order in which pages finished, not the pageIds order, and XML-RPC
            // entries of different pages may interleave.
            return@withContext LookupHeaderSyncStepReturnData(
                xmlrpdDownloadData = tempIdsToDownloadXmlRpc.toList(),
                apiDownloadData = tempIdsToDownloadApi.toList(),
                localRecordIdsToDelete = tempRecordIdsToDelete.toList(),
                failures = tempFailureList.toList()
            )
        }
    }
}
