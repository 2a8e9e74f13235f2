/*
 * Saves one option list's options and then their labels and icons, and returns the icon failures.
 * The work starts on the default dispatcher, where label and icon requests are built from each
 * option. The option save then runs on the IO dispatcher and is awaited. After that, one IO job is
 * started for each label set and each icon, and all of them are awaited. Finally the callback is
 * told that processing is complete, and the gathered failures are returned.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions

import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.FailureData
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.Localization
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProcessOptionsUseCase(
    private val optionsLocalRepository: OptionLocalRepository,
    private val optionsLocalizationLocalRepository: OptionLocalizationLocalRepository,
    private val processMediaUseCase: UseCase<in MediaType, LocalResponse.Failure?>,
    private val callback: ProcessingCallback,
    private val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher
) : UseCase<Pair<OptionList, List<Option>>, List<LocalResponse.Failure>> {

    override suspend fun execute(params: Pair<OptionList, List<Option>>): List<LocalResponse.Failure> =
        withContext(defaultDispatcher) {
            // A concurrent queue is needed because icon jobs on the IO dispatcher may add failures
            // from several threads at once.
            val error = ConcurrentLinkedQueue<LocalResponse.Failure>()
            // This list and the one below are filled only in the loop, before any job starts, so
            // plain lists are enough.
            val localizations = mutableListOf<Triple<Long, Long, List<Localization>>>()
            val optionIconData = mutableListOf<MediaType.OptionIcon>()
            params.second.forEach { option ->
                if (option.localizations.isNotEmpty()) {
                    // duplicate all Indonesian (id) localizations with the language code "in"
                    val idLocalizations = option.localizations.filter { it.languageCode == "id" }
                    // The original labels keep their order and the copies go at the end; for
                    // example, [en "Yes", id "Ya"] becomes [en "Yes", id "Ya", in "Ya"].
                    val allLocalizations = mutableListOf<Localization>().apply {
                        addAll(option.localizations)
                        idLocalizations.forEach {
                            add(Localization(
                               languageCode = "in",
                               label = it.label
                            ))
                        }
                    }
                    // The triple holds the list id, the option id and the labels; an option
                    // without labels gets no triple and so no save job.
                    localizations.add(Triple(params.first.id, option.id, allLocalizations))
                }
                // When the list has icons, every option gets one request that carries all of the
                // list's icons.
                if (params.first.optionIcons.isNotEmpty()) {
                    optionIconData.add(MediaType.OptionIcon(option, params.first.optionIcons))
                }
            }
            // The option save first deletes the list's options and labels, so it finishes before
            // the labels and icons of the new options are written.
            launch(ioDispatcher) {
                optionsLocalRepository.save(Pair(params.first.id, params.second))
            }.join()
            // Each label save and each icon is its own child job, so they run concurrently.
            // joinAll suspends until all of them complete.
            val tasks = mutableListOf<Job>().apply {
                localizations.forEach { data ->
                    add(launch(ioDispatcher) {
                        optionsLocalizationLocalRepository.save(data)
                    })
                }
                optionIconData.forEach { icon ->
                    add(launch(ioDispatcher) {
                        val response = processMediaUseCase.execute(icon)
                        // A null result means success; only failures are tagged with this list's
                        // id and name and then kept.
                        if (response is LocalResponse.Failure) {
                            response.failureData =
                                FailureData.OptionListFailure(
                                    optionListId = params.first.id,
                                    optionListName = params.first.name
                                )
                            error.add(response)
                        }
                    })
                }
            }.joinAll()
            // This runs only after every job has joined; if a child job throws, the scope fails
            // and this line is not reached.
            callback.processingComplete()
            // Failures that are equal are reported once, in the order they were first queued.
            error.distinct()
        }
}
