/*
 * Supplies a ViewModelProvider with NavDrawerViewModel instances built from the stored holder and
 * username.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dalledor.apps.iform.core.repositories.RepositoriesHolder

class NavDrawerViewModelFactory(
    private val holder: RepositoriesHolder,
    private val username: String) :
    ViewModelProvider.Factory{
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not consulted; every request yields a NavDrawerViewModel.
        return NavDrawerViewModel(holder, username) as T
    }
}
