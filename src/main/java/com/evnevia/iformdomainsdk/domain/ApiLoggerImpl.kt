/*
 * Appends log lines to the rotator's file. Every write runs on one dedicated thread, which keeps
 * lines in order. log blocks until its line is flushed, and it drops messages while no writer is
 * open, before start.
 */
package com.evnevia.iformdomainsdk.domain

import com.evnevia.iformdomainsdk.domain.logging.LogRotator
import java.io.FileOutputStream
import java.io.PrintWriter
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object ApiLoggerImpl: ApiLogger {
    private var writer: PrintWriter? = null
    private val executor: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    var userId = -1L
    var appVersion = (-1).toString()
    var systemVersion = (-1).toString()

    override fun log(message: String) {
        // runBlocking waits for the launched write, so the caller returns only after the line is
        // flushed.
        runBlocking {
            launch(executor) {
                writer?.println(message)
                writer?.flush()
            }
        }
    }

    fun start() {
        writer = PrintWriter(FileOutputStream(LogRotator.INSTANCE.getLogFile(), true))
    }

    fun stop() {
        writer?.close()
    }
}
