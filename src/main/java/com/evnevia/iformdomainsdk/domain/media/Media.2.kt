package com.evnevia.iformdomainsdk.domain.media

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.io.copyTo
import kotlin.io.use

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
