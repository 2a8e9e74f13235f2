/*
 * Saves a drawing bitmap through the file repository, passing the label "Drawing". The save runs
 * on the IO dispatcher inside viewModelScope, so the coroutine is cancelled when the view model is
 * cleared.
 */
package com.dalledor.apps.iform.core.viewmodels

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalledor.apps.iform.core.repositories.RepositoriesHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DrawingViewModel(private val repositoriesHolder: RepositoriesHolder) : ViewModel() {
    fun saveBitmapToStorage(bitmap: Bitmap) {
        viewModelScope.launch(Dispatchers.IO) {
            repositoriesHolder.fileRepository.saveBitmap(bitmap, "Drawing")
        }
    }
}
