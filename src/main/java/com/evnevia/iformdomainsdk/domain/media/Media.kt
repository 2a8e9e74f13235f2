/*
 * Contract for a downloadable media item whose content is returned as a buffered source, by
 * default on the IO dispatcher.
 */
package com.evnevia.iformdomainsdk.domain.media

import android.graphics.Bitmap
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.io.copyTo
import kotlin.io.use
import okio.BufferedSource

interface Media {

    suspend fun download(dispatcherIO: CoroutineDispatcher = Dispatchers.IO): LocalResponse<BufferedSource>
}

/**
 * Only the output stream is closed here; the caller keeps ownership of inputStream and must close
 * it.
 */
internal fun File.writeInputStreamToFile(inputStream: InputStream) {
    FileOutputStream(this).use { output -> inputStream.copyTo(output) }
}

/**
 * PNG is lossless, so the quality value 100 is ignored and the bitmap is encoded in full.
 */
internal fun Bitmap.toByteArray(): ByteArray {
    return ByteArrayOutputStream().use { baos ->
        compress(Bitmap.CompressFormat.PNG, 100, baos)
        baos.toByteArray()
    }
}
