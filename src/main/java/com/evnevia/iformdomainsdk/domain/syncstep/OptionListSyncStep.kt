/*
 * Synchronises option lists and their options, collecting failures keyed by option list id.
 * perform fetches the lists in batches and queues the ones that arrive in allOptionLists. It then
 * fetches and processes each list's options concurrently, setting each list's structure status,
 * and finally hands every queued list to processOptionListsUseCase. Both fetch stages write
 * failures into the shared concurrent map that perform returns.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.OptionListParams
import com.evnevia.iformdomainsdk.domain.OptionParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse.Failure
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse.Success
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option

import java.util.concurrent.ConcurrentHashMap

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OptionListSyncStep(
    private val optionListIds: List<Long>,
    private val getOptionListsUseCase: ApiUseCase<OptionListParams, List<OptionList>>,
    private val processOptionListsUseCase: UseCase<List<OptionList>, Unit>,
    private val getOptionsUseCase: ApiUseCase<OptionParams, List<Option>>,
    private val processOptionsUseCase: UseCase<Pair<OptionList, List<Option>>, List<Failure>>,
    private val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher,
) : SyncStep<ConcurrentHashMap<Long, List<Failure>>> {
    /**
     * A concurrent queue because the option-fetch jobs run in parallel. It is never cleared, so
     * lists from earlier perform calls stay in it.
     */
    private val allOptionLists by lazy {
        ConcurrentLinkedQueue<OptionList>()
    }

    private val map by lazy {
        ConcurrentHashMap<Long, List<Failure>>()
    }

    override suspend fun perform(): ConcurrentHashMap<Long, List<Failure>> = withContext(defaultDispatcher) {
        // Batches are fetched one after another; 250 ids give requests of 100, 100 and 50.
        optionListIds.chunked(100).forEach {
            getOptionLists(it)
        }

        allOptionLists
            .map { optionList ->
                launch(ioDispatcher) {
                    // Each list gets its own job, so option requests run in parallel and joinAll
                    // waits for all of them before the lists are processed.
                    when (val response = getOptionsUseCase.execute(OptionParams(optionList.id))) {
                        is Success -> {
                            val failures = processOptionsUseCase.execute(Pair(optionList, response.data))
                            if (failures.isEmpty()) {
                                optionList.structureStatus = 1
                            } else {
                                map[optionList.id] = failures
                                optionList.structureStatus = -1
                                optionList.version = -1
                            }
                        }
                        is Failure -> {
                            map[optionList.id] = listOf(response)
                            optionList.structureStatus = -1
                            optionList.version = -1
                        }
                    }
                }
            }.joinAll()

        // This job is a child of the withContext scope, so perform returns the map only after the
        // lists, with their updated statuses, have been processed.
        launch(ioDispatcher) {
            processOptionListsUseCase.execute(allOptionLists.toList())
        }
        map
    }

    private suspend fun getOptionLists(
        subList: List<Long>,
    ) {
        withContext(ioDispatcher) {
            when (val response =
                async { getOptionListsUseCase.execute(OptionListParams(subList)) }.await()) {
                is Success ->
                    allOptionLists.addAll(response.data)
                is Failure -> subList.forEach {
                    // A failed batch records the same failure under every id in it, and those ids
                    // never reach the option fetch.
                    map[it] = listOf(response)
                }
            }
        }
    }
}
