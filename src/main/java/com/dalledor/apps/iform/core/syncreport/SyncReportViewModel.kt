/*
 * Writes a sync report to a file on the IO dispatcher and then announces the finished file as a
 * one-shot event.
 */
package com.dalledor.apps.iform.core.syncreport

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class SyncReportViewModel : ViewModel() {

    private val filePath by lazy { MutableLiveData<Pair<String, File>>() }

    /**
     * Buffered, so send does not suspend while no collector is active; receiveAsFlow hands each
     * file to one collector only.
     */
    private val eventChannel = Channel<File>(Channel.BUFFERED)
    val eventsFlow: Flow<File> = eventChannel.receiveAsFlow()

    fun writeErrorsToFile(file: File, errors: List<SyncMessage>, username: String, server: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Opens in append mode, so an existing file keeps its contents and gets the header and
            // messages added after them.
            FileOutputStream(file, true).bufferedWriter().use {
                it.append("Username: $username")
                it.appendLine()
                it.append("Server: $server")
                it.appendLine()
                it.appendLine()
                errors.forEach { error ->
                    it.appendLine(error.toString())
                }
            }
            // Sent only after use has closed and flushed the writer, so receivers get the complete
            // file.
            eventChannel.send(file)
        }
    }



}
