/*
 * Contract for turning a file's contents into a Base64 string off the caller's thread.
 */
package com.evnevia.iformdomainsdk.domain

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface  Base64FileEncoder {
    suspend fun encodeFileToBase64(file: File, dispatcher: CoroutineDispatcher = Dispatchers.Default): String
}
