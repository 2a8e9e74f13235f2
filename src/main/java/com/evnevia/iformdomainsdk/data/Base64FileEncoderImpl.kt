/*
 * Reads a whole file on the caller's dispatcher and returns its contents as Base64 text.
 */
package com.evnevia.iformdomainsdk.data

import android.util.Base64
import android.util.Base64OutputStream

import com.evnevia.iformdomainsdk.domain.Base64FileEncoder

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

import kotlin.io.copyTo
import kotlin.io.use

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

object Base64FileEncoderImpl : Base64FileEncoder {

    override suspend fun encodeFileToBase64(file: File, dispatcher: CoroutineDispatcher): String {
        return withContext(dispatcher) {
            // The Base64 stream is closed before the buffer is read, because closing it flushes
            // the final padded group. With Base64.DEFAULT the result contains line breaks.
            FileInputStream(file).use { inputStream ->
                ByteArrayOutputStream().use { byteArrayOutputStream ->
                    Base64OutputStream(byteArrayOutputStream, Base64.DEFAULT).use { base64OutputStream ->
                        inputStream.copyTo(base64OutputStream)
                    }
                    // Base64 output is ASCII, so the default charset used by toString reproduces
                    // it exactly.
                    byteArrayOutputStream.toString()
                }
            }
        }
    }
}
