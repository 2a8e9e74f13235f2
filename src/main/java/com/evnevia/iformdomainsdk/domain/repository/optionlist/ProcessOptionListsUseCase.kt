/*
 * Saves a batch of option lists through the local repository on the injected dispatcher.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlist

import com.evnevia.iformdomainsdk.domain.repository.UseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProcessOptionListsUseCase(
    private val optionListLocalRepository: OptionListLocalRepository,
    private val ioDispatcher: CoroutineDispatcher
) : UseCase<List<OptionList>, Unit> {

    /**
     * withContext waits for its launched child, so execute suspends until save finishes, and a
     * failure in save is rethrown here.
     */
    override suspend fun execute(list: List<OptionList>) {
        return withContext(ioDispatcher) {

            launch {
                optionListLocalRepository.save(list)
            }

        }
    }
}
