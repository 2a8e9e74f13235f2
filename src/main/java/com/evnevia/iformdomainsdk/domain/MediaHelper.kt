/*
 * Declares coroutine-based image operations: buffering a stream into a temporary file, reading
 * EXIF data as JSON, writing JSON metadata to a file, compressing a file and scaling a stream to a
 * bitmap. The three CPU-side operations take a dispatcher that defaults to Dispatchers.Default,
 * and callers may override it.
 */
package com.evnevia.iformdomainsdk.domain

import android.graphics.Bitmap
import androidx.exifinterface.media.ExifInterface
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okio.BufferedSource

interface MediaHelper {
    suspend fun saveToTempFile(source: BufferedSource): File

    suspend fun getImageMetaData(exif: ExifInterface): JsonObject

    suspend fun appendMetadataToImageFile(
        metadata: JsonObject,
        file: File,
        dispatcher: CoroutineDispatcher = Dispatchers.Default
    )

    suspend fun compressImageFile(
        file: File,
        dispatcher: CoroutineDispatcher = Dispatchers.Default
    )

    /**
     * The result is nullable, so callers must handle a missing bitmap.
     */
    suspend fun scaleTo(
        source: BufferedSource,
        size: Int,
        dispatcher: CoroutineDispatcher = Dispatchers.Default
    ): Bitmap?
}
