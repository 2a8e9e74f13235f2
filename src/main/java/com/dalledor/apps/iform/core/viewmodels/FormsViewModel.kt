/*
 * Finds the pages that have API validation errors and posts their ids to errorPageIds. Each run
 * reads all page ids on the IO dispatcher, checks each page in turn and posts the whole list once;
 * validationJob holds the latest run.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalledor.apps.iform.core.formvalidation.ApiValidation
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class FormsViewModel(private val holder: RepositoriesHolder): ViewModel() {

    private val validation: ApiValidation = ApiValidation(holder.elementRepository)

    val errorPageIds: MutableLiveData<List<Long>> by lazy {
        MutableLiveData<List<Long>>()
    }

    private var validationJob : Job? = null

    /**
     * Each call cancels the previous run before replacing validationJob, so cancelValidation reaches the only active run.
     */
    fun getPagesWithApiErrors() {
        val previousJob = validationJob
        validationJob = viewModelScope.launch(Dispatchers.IO) {
            // Joining the old run first makes any list it posts arrive before this run's.
            previousJob?.cancelAndJoin()
            val allIds = holder.pageRepository.getAllPageIds()
            // Ids 1, 2 and 3 with errors only on page 2 post [2].
            val invalidPageIds = allIds.mapNotNull { id ->
                idIsInvalid(id)
            }
            errorPageIds.postValue(invalidPageIds)
        }
    }

    private suspend fun idIsInvalid(id: Long) : Long? {
        val errors = validation.getErrors(id)
        if (errors.isNotEmpty()) return id
        return null
    }

    fun cancelValidation() {
        // cancelAndJoin suspends, hence the launch.
        viewModelScope.launch {
            validationJob?.cancelAndJoin()
        }
    }

}
