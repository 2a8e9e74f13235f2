/*
 * ViewModelProvider factory that ignores modelClass and always returns a new
 * FeedbackDialogViewModel built from the stored RepositoriesHolder.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

class FeedbackDialogViewModelFactory(private val repositoriesHolder: RepositoriesHolder) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return FeedbackDialogViewModel(repositoriesHolder) as T
    }
}
