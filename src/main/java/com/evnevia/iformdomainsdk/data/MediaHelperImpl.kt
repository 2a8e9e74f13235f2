package com.evnevia.iformdomainsdk.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.evnevia.iformdomainsdk.domain.MediaHelper
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okio.BufferedSource
import okio.buffer
import okio.sink

/**
 * Media file operations for downloads and uploads: temp files, EXIF metadata as a flat
 * tag-to-value JSON object (the {"json": ...} value the app stores), JPEG compression and scaling.
 */
object MediaHelperImpl : MediaHelper {

    // The EXIF tags the app keeps with a photo
    private val TAGS = arrayOf(
        "FNumber", "DateTime", "ExposureTime", "Flash",
        "FocalLength", "GPSAltitude", "GPSAltitudeRef",
        "GPSDateStamp", "GPSLatitude",
        "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef",
        "GPSProcessingMethod", "GPSTimeStamp",
        "ImageLength", "ImageWidth", "ISOSpeedRatings",
        "Make", "Model", "Orientation", "WhiteBalance"
    )

    private const val JPEG_QUALITY = 80

    override suspend fun saveToTempFile(source: BufferedSource): File {
        val file = File.createTempFile("media", null, Iform.context?.cacheDir)
        file.sink().buffer().use { it.writeAll(source) }
        return file
    }

    override suspend fun getImageMetaData(exif: ExifInterface): JsonObject {
        val json = JsonObject()
        for (tag in TAGS) {
            exif.getAttribute(tag)?.let { json.addProperty(tag, it) }
        }
        return json
    }

    override suspend fun appendMetadataToImageFile(
        metadata: JsonObject,
        file: File,
        dispatcher: CoroutineDispatcher
    ) = withContext(dispatcher) {
        val exif = ExifInterface(file)
        for ((tag, value) in metadata.entrySet()) {
            exif.setAttribute(tag, value.asString)
        }
        exif.saveAttributes()
    }

    /**
     * Re-encodes the image file in place as JPEG; a file that doesn't decode is left as it is.
     */
    override suspend fun compressImageFile(file: File, dispatcher: CoroutineDispatcher) =
        withContext(dispatcher) {
            file.inputStream().use { BitmapFactory.decodeStream(it) }?.let { bitmap ->
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
                bitmap.recycle()
            }
            Unit
        }

    /**
     * Scales the image so its longer side is [size] pixels, keeping the aspect ratio; null when
     * the source is not an image.
     */
    override suspend fun scaleTo(
        source: BufferedSource,
        size: Int,
        dispatcher: CoroutineDispatcher
    ): Bitmap? = withContext(dispatcher) {
        BitmapFactory.decodeStream(source.inputStream())?.let { bitmap ->
            val scale = size.toFloat() / maxOf(bitmap.width, bitmap.height)
            Bitmap.createScaledBitmap(
                bitmap,
                maxOf(1, (bitmap.width * scale).toInt()),
                maxOf(1, (bitmap.height * scale).toInt()),
                true
            )
        }
    }
}
