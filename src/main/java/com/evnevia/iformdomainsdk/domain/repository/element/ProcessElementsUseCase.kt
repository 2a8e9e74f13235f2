/*
 * Stores a page's elements and starts the follow-up work each element needs, returning every
 * failure that work reported. One pass over the elements sorts them into work lists: label icons,
 * attachments, localizations, dynamic attributes and drawing media. The same pass rewrites some
 * data types before anything is saved. Jobs on the IO dispatcher then run side by side: they save
 * the elements, localizations and attributes, replace the page's dependencies, and download media.
 * Failures from all jobs go into one shared concurrent queue. After every job is joined, the
 * processing callback fires and the de-duplicated failures are returned.
 */
package com.evnevia.iformdomainsdk.domain.repository.element

import com.google.gson.JsonArray
import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.domain.ElementDependencyParams
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.FailureData
import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependency
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependencyLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.page.Page
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes a page paired with its elements. The media use case returns null on success and a Failure
 * otherwise; each Failure is tagged with the page and element it belongs to before it is queued.
 */
class ProcessElementsUseCase(
    private val elementLocalRepository: ElementLocalRepository,
    private val elementLocalizationRepository: ElementLocalizationRepository,
    private val elementDynamicAttributeRepository: ElementDynamicAttributeRepository,
    private val mediaLocalRepository: MediaLocalRepository,
    private val elementDependencyUseCase: ApiUseCase<ElementDependencyParams, List<ElementDependency>>,
    private val elementDependencyLocalRepository: ElementDependencyLocalRepository,
    private val processMediaUseCase: UseCase<MediaType, LocalResponse.Failure?>,
    private val processingCallback: ProcessingCallback,
    private val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher
) : UseCase<Pair<Page, List<Element>>, List<LocalResponse.Failure>> {

    /**
     * The sorting pass runs on the default dispatcher and finishes before any job is launched, so
     * every job sees the final element state. All jobs are children of this withContext scope. An
     * uncaught exception in any of them cancels the rest and propagates from execute, and the
     * callback is then not called.
     */
    override suspend fun execute(parameter: Pair<Page, List<Element>>): List<LocalResponse.Failure> = withContext(defaultDispatcher) {
        // Lists to hold items to be passed along to more functions
        val labelElements: MutableList<Element> = mutableListOf()
        // Elements whose attachment link is non-empty and free of the literal "${" text.
        val attachmentElements: MutableList<Element> = mutableListOf()
        // Drawing elements with a background image, and any element carrying custom drawing icons.
        // One job per element handles both kinds.
        val otherElements: MutableList<Element> = mutableListOf()
        // Holds one entry per element as page id, element id and that element's full localization
        // list.
        val localizationsToSave: MutableList<Triple<Long, Long, List<Localization>>> = mutableListOf()
        // Holds one entry per element as page id, element id and all its dynamic attributes
        // serialized into a single JSON string.
        val dynamicAttributesToSave: MutableList<Triple<Long, Long, String>> = mutableListOf()
        // Queue to collect failures returned by the processing functions
        val failures: ConcurrentLinkedQueue<LocalResponse.Failure> = ConcurrentLinkedQueue()

        // Iterate through all elements to determine if any response values or attachments need to be processed for a later asynchronous operation
        parameter.second.forEach { element ->
            // Add label elements to list to be processed later if labelIconsPrefix exists
            if (element.dataType == 35 && !parameter.first.labelIconsPrefix.isNullOrEmpty()) {
                // The label-icon job asserts labelIconsPrefix is non-null. Only elements admitted
                // by this check reach that job.
                labelElements.add(element)
            }

            // Check for localizations to save to database later
            element.localizations?.let { localizations ->
                if (localizations.isNotEmpty()) {
                    // The originals are kept, and for each "id" entry a copy with code "in" and
                    // the same label is appended. For example, [en, id] becomes [en, id, in].
                    val finalLocalizations = mutableListOf<Localization>()
                    // Only entries whose code is exactly "id" are copied, so "ID" or "id-ID" are
                    // not.
                    val isoIdLanguages = localizations.filter { it.languageCode == "id" }
                    finalLocalizations.addAll(localizations)
                    isoIdLanguages.forEach {
                        finalLocalizations.add(Localization("in", it.label))
                    }
                    // Elements with a null or empty localization list add no entry, so they
                    // trigger no save job.
                    localizationsToSave.add(Triple(parameter.first.id, element.id, finalLocalizations))
                }
            }

            // Check for Dynamic Attributes to save to database later
            element.dynamicAttributes?.let { dynamicAttributes ->
                if (dynamicAttributes.isNotEmpty()) {
                    // An element with null or empty dynamic attributes contributes nothing here.
                    dynamicAttributesToSave.add(Triple(parameter.first.id, element.id, element.getAttributesAsJsonString()))
                }
            }

            // Check for attachments to save to database later
            element.attachmentLink?.let {
                // Placeholder-style links containing "${" are not downloaded.
                if (it.isNotEmpty() && !it.contains("\${")) attachmentElements.add(element)
            }

            // Handle 3rd party file upload elements
            if (element.referenceId1 == "3RD_PARTY_FILE_UPLOAD") element.dataType = 49

            // Collect elements that need further processing:
            // drawing elements (dataType 28) with a default background image (dynamic attribute "default_background_image")
            // and elements with custom drawing icons (dynamic attribute "drawing_custom_icons")
            if ((element.dataType == 28 && element.dynamicAttributes?.isNotEmpty() == true && element.dynamicAttributes?.firstOrNull { it.attributeName == "default_background_image" } != null)
                || element.dynamicAttributes?.firstOrNull { it.attributeName == "drawing_custom_icons" } != null
            ) otherElements.add(element)
        }

        // Child jobs are collected so the processing callback runs only after all of them have completed
        val childJobs: MutableList<Job> = mutableListOf()
        // The whole element list is saved in one call, keyed by page id. The 3rd-party upload
        // elements are saved with data type 49, because the rewrite happens in the pass above.
        childJobs.add(
            launch(ioDispatcher) {
                elementLocalRepository.save(Pair(parameter.first.id, parameter.second))
            }
        )
        // Process media
        // Attachments
        attachmentElements.forEach { element ->
            childJobs.add(
                launch(ioDispatcher) {
                    // Each attachment gets its own job. A null (success) result needs no action.
                    when (
                        val processMediaAttachmentResponse = processMediaUseCase.execute(
                            MediaType.Attachment(element)
                        )
                    ) {
                        is LocalResponse.Failure -> {
                            // The failure returned by the media use case is overwritten with the
                            // element's label, or its name when the label is null, plus the page
                            // id and label. The caller can then tell which element failed.
                            processMediaAttachmentResponse.failureData =
                                FailureData.ElementFailure(
                                    element.label ?: element.name,
                                    parameter.first.id,
                                    parameter.first.label
                                )
                            // The queue is a ConcurrentLinkedQueue because jobs on the IO
                            // dispatcher may add to it at the same time.
                            failures.add(processMediaAttachmentResponse)
                        }
                        else -> {}
                    }
                })
        }
        // Localizations
        localizationsToSave.forEach {
            // Each localized element is saved in its own job, in parallel with the rest.
            childJobs.add(launch(ioDispatcher) {
                elementLocalizationRepository.save(it)
            })
        }
        // Dynamic Attributes
        childJobs.add(
            launch(ioDispatcher) {
                // This single job is launched even when no element had dynamic attributes, so the
                // repository may receive an empty list.
                elementDynamicAttributeRepository.save(dynamicAttributesToSave)
            }
        )
        // Element Dependencies
        childJobs.add(
            launch(ioDispatcher) {
                // Dependencies come from the dependency use case rather than from the elements
                // themselves.
                when (val elementDependencyResponse = elementDependencyUseCase.execute(
                    ElementDependencyParams(
                        parameter.first.id
                    )
                )) {
                    is LocalResponse.Success -> {
                        // The old rows are deleted before the new ones are saved, and both steps
                        // run in this one coroutine. The deletion cannot therefore remove freshly
                        // saved dependencies.
                        elementDependencyLocalRepository.deleteExistingDependenciesForPage(
                            parameter.first.id
                        )
                        elementDependencyLocalRepository.save(elementDependencyResponse.data)
                    }
                    is LocalResponse.Failure -> {
                        // When the fetch fails, nothing is deleted, so the page keeps its previous
                        // dependencies. The failure is tagged at page level, since no single
                        // element is involved.
                        elementDependencyResponse.failureData =
                            FailureData.PageFailure(parameter.first.id, parameter.first.label)
                        failures.add(elementDependencyResponse)
                    }
                }
            }
        )
        // Label icons
        labelElements.forEach { element ->
            childJobs.add(
                launch(ioDispatcher) {
                    // Each label element is passed with the page's icon prefix so the media use
                    // case can fetch its icon.
                    when (
                        val processMediaLabelElementResponse = processMediaUseCase.execute(
                            MediaType.LabelElement(
                                element,
                                parameter.first.labelIconsPrefix!!
                            )
                        )
                    ) {
                        is LocalResponse.Failure -> {
                            processMediaLabelElementResponse.failureData =
                                FailureData.ElementFailure(
                                    element.label ?: element.name,
                                    parameter.first.id,
                                    parameter.first.label
                                )
                            failures.add(processMediaLabelElementResponse)
                        }
                        else -> {}
                    }
                })
        }
        // For one element, the background image and then the custom icons are processed in
        // sequence. Different elements still run in parallel.
        otherElements.forEach { element ->
            childJobs.add(
                launch(ioDispatcher) {
                    // Drawing background image
                    if (element.dynamicAttributes?.firstOrNull { it.attributeName == "default_background_image" } != null) {
                        // The element may be here only because of custom icons, so the background
                        // attribute is checked again.
                        when (
                            val processMediaDrawingBackgroundResponse =
                                processMediaUseCase.execute(
                                    MediaType.DrawingElementBackground(
                                        parameter.first.id,
                                        element.id,
                                        element.dynamicAttributes
                                    )
                                )
                        ) {
                            is LocalResponse.Failure -> {
                                processMediaDrawingBackgroundResponse.failureData =
                                    FailureData.ElementFailure(
                                        element.label ?: element.name,
                                        parameter.first.id,
                                        parameter.first.label
                                    )
                                failures.add(processMediaDrawingBackgroundResponse)
                            }
                            else -> {}
                        }
                    }

                    // Custom drawing icons that are neither standard icons nor stored locally yet
                    var drawingCustomIcons: JsonArray? = null
                    element.dynamicAttributes?.firstOrNull { it.attributeName == "drawing_custom_icons" }
                        ?.apply {
                            // Gson's asJsonArray throws IllegalStateException when the value is
                            // not a JSON array. That case is recorded as an element failure, and
                            // the icons are then skipped.
                            try {
                                drawingCustomIcons = value.asJsonArray
                            } catch (illegalStateException: IllegalStateException) {
                                failures.add(
                                    LocalResponse.Failure(
                                        message = illegalStateException.message
                                            ?: "Unable to parse \"$value\" as a JsonArray",
                                        failureData = FailureData.ElementFailure(
                                            element.label ?: element.name,
                                            parameter.first.id,
                                            parameter.first.label
                                        )
                                    )
                                )
                            }
                        }
                    // The job ends here when the attribute is missing or could not be parsed as an
                    // array.
                    drawingCustomIcons ?: return@launch
                    drawingCustomIcons.forEach {
                        // An icon URL that yields no icon name is recorded as an element failure
                        // and skipped. The name is lowercased with
                        // the default locale before the standard-icon and local-storage checks, so
                        // both lookups see the same form.
                        val iconName = MediaUrlParser.parseIconNameFromUrl(it.asString)?.lowercase(Locale.getDefault())
                        // A URL that yields no icon name is recorded as a failure. Processing then
                        // continues with the next icon.
                        if (iconName == null) {
                            failures.add(
                                LocalResponse.Failure(
                                    message = "Unable to parse an icon name from \"${it.asString}\"",
                                    failureData = FailureData.ElementFailure(
                                        element.label ?: element.name,
                                        parameter.first.id,
                                        parameter.first.label
                                    )
                                )
                            )
                            return@forEach
                        }
                        // An icon is downloaded only when it is not a standard icon and is not
                        // already stored locally. For example, a name parsed as "Star" is checked
                        // as "star", and nothing is fetched if either lookup finds it.
                        if (!MediaType.DrawingElementIcon.STANDARD_ICONS.contains(iconName) && !mediaLocalRepository.drawingIconExists(iconName)) {
                            // The original URL string is handed over, not the lowercased name.
                            when (
                                val processMediaDrawingElementIconResponse =
                                    processMediaUseCase.execute(
                                        MediaType.DrawingElementIcon(
                                            it.asString
                                        )
                                    )
                            ) {
                                is LocalResponse.Failure -> {
                                    processMediaDrawingElementIconResponse.failureData =
                                        FailureData.ElementFailure(
                                            element.label ?: element.name,
                                            parameter.first.id,
                                            parameter.first.label
                                        )
                                    failures.add(processMediaDrawingElementIconResponse)
                                }
                                else -> {}
                            }
                        }
                    }
                }
            )
        }

        with(childJobs) {
            // The callback must not run until every save and download has finished. joinAll
            // suspends until each collected job completes.
            joinAll()
            // This runs whether or not failures were collected.
            processingCallback.processingComplete()
            // Duplicates are removed using Failure's equals, and the result becomes the return
            // value of execute.
            failures.distinct()
        }
    }
}
