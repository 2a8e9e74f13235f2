/*
 * Deletes cached files from a list of paths in a viewModelScope coroutine.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch

class PageEditViewModel : ViewModel() {

    fun deleteCachedFiles(files: Collection<String>) {
        viewModelScope.launch {
            files.forEach { file ->
                val f = File(file)
                // For example, .../cache/a.png is deleted, but /sdcard/a.png or a path that does
                // not exist is skipped.
                if (f.exists() && f.path.contains("cache"))
                    f.delete()
            }
        }
    }
}
