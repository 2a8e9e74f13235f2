/*
 * Replaces stored pages and their dependent data, then processes page icons in parallel and
 * returns the icon failures. The delete-and-save of the pages runs first on the IO dispatcher and
 * is awaited. A loop on the default dispatcher then clears each page's media and its
 * "map_priority" preference, and collects icon pages, localization lists and dynamic-attribute
 * JSON. Icon jobs and one save job run concurrently on IO, and failures collect in a shared queue.
 */
package com.evnevia.iformdomainsdk.domain.repository.page

import android.content.ContentValues
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.FailureData
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProcessPagesUseCase(
    private val pageLocalRepository: PageLocalRepository,
    private val pageAttributeUserPrefsRepository: PageAttributeUserPrefsRepository,
    private val pageLocalizationRepository: PageLocalizationRepository,
    private val pageDynamicAttributeRepository: PageDynamicAttributeRepository,
    private val mediaLocalRepository: MediaLocalRepository,
    private val processMediaUseCase: UseCase<MediaType, LocalResponse.Failure?>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : UseCase<List<Page>, List<LocalResponse.Failure>> {
    override suspend fun execute(params: List<Page>): List<LocalResponse.Failure> = withContext(defaultDispatcher) {
        // A concurrent queue is needed because several icon jobs on IO threads add to it at the
        // same time.
        val failures = ConcurrentLinkedQueue<LocalResponse.Failure>()
        // Awaiting here makes the delete-then-save finish before any page media or preferences are
        // cleared below.
        async(ioDispatcher) {
            pageLocalRepository.deletePageDependencies(params)
            pageLocalRepository.save(params)
        }.await()

        val iconPages = arrayListOf<Page>()
        val localizations = arrayListOf<Pair<Long, List<Localization>?>>()
        val dynamicAttributes = arrayListOf<Pair<Long, String?>>()

        params.forEach {
            mediaLocalRepository.deletePageMedia(it.id)
            pageAttributeUserPrefsRepository.delete(it.id to "map_priority")
            if (!it.iconLink.isNullOrEmpty()) {
                iconPages.add(it)
            }
            if (it.localizations.isNotEmpty()) {
                // Jangan hilangkan language_code id dan ganti dengan in.
                val localizationsWithId = it.localizations.filter { localization ->
                    localization.languageCode == "id"
                }
                // Example: localizations [en "Home", id "Beranda"] become [en "Home", id
                // "Beranda", in "Beranda"]; every "id" entry is kept and duplicated under "in".
                val dataLocalization = arrayListOf<Localization>().also { dataLocalization ->
                    dataLocalization.addAll(it.localizations)
                    dataLocalization.addAll(localizationsWithId.map {
                        Localization(languageCode = "in", label = it.label)
                    })
                }
                localizations.add(it.id to dataLocalization)
            }
            if (it.dynamicAttributes.isNotEmpty()) {
                dynamicAttributes.add(it.id to it.getAttributesAsJsonString())
            }
        }

        val iconJobs = iconPages.map { page -> launch(ioDispatcher) {
            // A non-null failure is tagged with the page's id and label so callers can tell which
            // page's icon failed.
            val failure = processMediaUseCase.execute(MediaType.PageIcon(page))?.apply {
                this.failureData =
                    FailureData.PageFailure(
                        pageId = page.id,
                        pageLabel = page.label
                    )
            }
            failure?.let {
                failures.add(failure)
                // When the icon fails, the page's VERSION and STRUCTURE_STATUS are both set to -1.
                pageLocalRepository.updatePage(
                    page.id,
                    ContentValues(2).apply {
                        put("VERSION", -1)
                        put("STRUCTURE_STATUS", -1)
                    }
                )
            }
        }}

        // This job is not joined explicitly, but withContext still waits for it before execute
        // returns.
        launch(ioDispatcher) {
            localizations.forEach {
                pageLocalizationRepository.save(it)
            }
            pageDynamicAttributeRepository.save(dynamicAttributes)
        }
        // Icon failures are collected asynchronously; wait for them before reading the queue.
        iconJobs.joinAll()
        // Failures that are equal to each other are returned only once; the first occurrence in
        // queue order is kept.
        failures.distinct()
    }

}
