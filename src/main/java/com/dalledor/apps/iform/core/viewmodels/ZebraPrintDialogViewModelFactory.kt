/*
 * Builds ZebraPrintDialogViewModel instances for ViewModelProvider, passing in the four
 * repositories this factory holds.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalledor.apps.iform.core.repositories.DataFieldRepository
import com.dalledor.apps.iform.core.repositories.ElementRepository
import com.dalledor.apps.iform.core.repositories.PageRepository
import com.dalledor.apps.iform.core.repositories.RecordRepository

class ZebraPrintDialogViewModelFactory(
    private val recordRepo: RecordRepository,
    private val elementRepo: ElementRepository,
    private val pageRepo: PageRepository,
    private val dataFieldRepo: DataFieldRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not checked, so whatever class is requested, the factory returns a
        // ZebraPrintDialogViewModel built with the same four repositories.
        return ZebraPrintDialogViewModel(recordRepo,elementRepo,pageRepo,dataFieldRepo) as T
    }
}
