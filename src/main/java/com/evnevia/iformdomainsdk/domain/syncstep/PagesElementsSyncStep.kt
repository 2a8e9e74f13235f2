/*
 * Fetches pages by id from an API, tags them, stores them through a processing use case, then
 * fetches and processes each page's elements, collecting failures by page id. Work runs in three
 * phases on ioDispatcher: page-fetch jobs per chunk, one page-processing job, then one element job
 * per fetched page. Each phase is joined before the next starts, so the shared queue and failure
 * map are read only after their writers finish. A later failure for a page id replaces an earlier
 * one, so the returned map holds at most one list per page.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.ElementParams
import com.evnevia.iformdomainsdk.domain.PageParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.FailureData
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse.Failure
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse.Success
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PagesElementsSyncStep(
    private val pageIds: List<Long>,
    private val lookupPageIds: List<Long>,
    private val isSub: Boolean,
    private val getPagesUseCase: ApiUseCase<in PageParams, out List<Page>>,
    private val processPagesUseCase: UseCase<in List<Page>, out List<Failure>>,
    private val getElementsUseCase: ApiUseCase<in ElementParams, out List<Element>>,
    private val processElementsUseCase: UseCase<in Pair<Page, List<Element>>, out List<Failure>>,
    private val pageLocalRepository: PageLocalRepository,
    private val ioDispatcher: CoroutineDispatcher
) : SyncStep<ConcurrentHashMap<Long, List<Failure>>> {

    override suspend fun perform() = withContext(ioDispatcher) {
        // Pages are requested in chunks of 100 ids, one job per chunk
        val pageIdsChunks = pageIds.chunked(100)
        // Thread-safe because the chunk jobs add to it concurrently.
        val fetchedPages = ConcurrentLinkedQueue<Page>()
        val failures = ConcurrentHashMap<Long, List<Failure>>()

        val pagesJobs = pageIdsChunks.map { chunk ->
            launch(ioDispatcher) {
                when (val result = getPagesUseCase.execute(PageParams(chunk))) {
                    is Success -> fetchedPages.addAll(result.data)
                    is Failure -> chunk.forEach {
                        // Every id in a failed chunk maps to the same single Failure; a failed
                        // 100-id chunk yields 100 entries.
                        failures[it] = listOf(result)
                    }
                }
            }
        }
        pagesJobs.joinAll()

        fetchedPages.forEach { page ->
            page.apply {
                // Only ever sets isLookup to true; a page absent from lookupPageIds keeps the
                // value it was fetched with.
                if (lookupPageIds.contains(page.id)) isLookup = true
                // The qualified this is needed because inside apply a bare isSub names the page's
                // own property.
                isSub = this@PagesElementsSyncStep.isSub
            }
        }

        // Page processing deletes the pages' elements, labels and attributes before saving the
        // pages, so it finishes before the element jobs write the new ones.
        launch(ioDispatcher) {
            // Each failure names its page, so it is reported under that page's id.
            processPagesUseCase.execute(fetchedPages.toList()).forEach { failure ->
                (failure.failureData as? FailureData.PageFailure)?.let { failures[it.pageId] = listOf(failure) }
            }
        }.join()

        val elementsJobs = fetchedPages.map { page ->
            launch {
                when (val elementsResponse = getElementsUseCase.execute(ElementParams(page.id))) {
                    is Success -> {
                        val pageElements = processElementsUseCase.execute(page to elementsResponse.data)
                        // An empty list means the elements were stored without failure, so the
                        // page row is left unchanged.
                        if (pageElements.isEmpty()) return@launch

                        val contentValues = ContentValues(2)
                        // Both failure branches write VERSION and STRUCTURE_STATUS as -1 on the
                        // page row before recording the failure.
                        contentValues.put("VERSION", -1)
                        contentValues.put("STRUCTURE_STATUS", -1)
                        pageLocalRepository.updatePage(page.id, contentValues)
                        failures[page.id] = pageElements
                    }
                    is Failure -> {
                        val contentValues = ContentValues(2)
                        contentValues.put("VERSION", -1)
                        contentValues.put("STRUCTURE_STATUS", -1)
                        pageLocalRepository.updatePage(page.id, contentValues)

                        // The response's failureData is overwritten so the failure carries this
                        // page's id and label.
                        elementsResponse.failureData = FailureData.PageFailure(
                            pageId = page.id,
                            pageLabel = page.label
                        )
                        failures[page.id] = listOf(elementsResponse)
                    }
                }
            }
        }

        elementsJobs.joinAll()

        return@withContext failures
    }

}
