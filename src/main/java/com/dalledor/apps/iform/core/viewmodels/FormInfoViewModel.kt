/*
 * Loads the API validation errors of one page on the IO dispatcher and hands them to observers of
 * apiErrors.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalledor.apps.iform.core.formvalidation.ApiValidation
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import com.dalledor.apps.iform.core.server.SyncError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FormInfoViewModel(holder: RepositoriesHolder) : ViewModel(){
    private val validation: ApiValidation = ApiValidation(holder.elementRepository)

    val apiErrors: MutableLiveData<List<SyncError>> by lazy {
        MutableLiveData<List<SyncError>>()
    }

    fun loadErrorsForPage(pageId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val errors = validation.getErrors(pageId)
            // postValue is used because this runs off the main thread; if several loads post
            // before delivery, observers see only the last list.
            apiErrors.postValue(errors)
        }
    }

}
