/*
 * ViewModelProvider factory that ignores modelClass and always returns a new DrawingViewModel
 * built from the stored RepositoriesHolder.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

class DrawingViewModelFactory(private val repositoriesHolder: RepositoriesHolder) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return DrawingViewModel(repositoriesHolder) as T
    }
}
