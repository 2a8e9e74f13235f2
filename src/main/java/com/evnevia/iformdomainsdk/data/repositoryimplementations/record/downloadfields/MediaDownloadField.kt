/*
 * Turns a downloaded record's media field into a FieldValue. A non-empty URL string is fetched
 * through the download use case, and MediaHelper writes the returned source to a temp file. For
 * dataType 11, that image's EXIF metadata is also wrapped as {"json": ...}. getValue maps dataType
 * to a second schema code and wraps the file, the metadata and both codes in a MediaValue.
 * dataType 52 instead goes to processMultiPhotoRecords, which downloads every URL in an array into
 * a MultiMediaValue. A download Failure is returned unchanged and stops further work.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields

import androidx.exifinterface.media.ExifInterface
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.MediaHelper
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.media.MediaType.Datafield
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue.MultiMediaValue
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue.NullValue
import com.evnevia.iformdomainsdk.domain.repository.media.upload.FileAndURL
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadField
import java.io.File
import okio.BufferedSource

internal class MediaDownloadField(
    downloadMediaUseCase: UseCase<MediaType, LocalResponse<BufferedSource>>,
    private val mediaHelper: MediaHelper,
    private val dataType: Int,
    private val isLookup: Boolean
) : DownloadField {

    private val downloadMediaUseCase: UseCase<MediaType, LocalResponse<BufferedSource>>

    init {
        this.downloadMediaUseCase = downloadMediaUseCase
    }

    override suspend fun getValue(element: JsonElement): LocalResponse<FieldValue> {

        // Checked before the string test below, because this type arrives as a JSON array of
        // objects rather than a URL string.
        if (dataType == 52) {
            return processMultiPhotoRecords(element)
        }

        val value: FieldValue
        var srcFile: File? = null
        var metaJson: String? = null

        // Non-primitive, non-string or empty values give NullValue without any download being
        // attempted.
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString || element.asJsonPrimitive.asString.isEmpty()) {
            return LocalResponse.Success(NullValue)
        }

        val imageUrl = element.asJsonPrimitive.asString
        val response = downloadMediaUseCase.execute(Datafield(imageUrl))
        if (response is LocalResponse.Failure) {
            return response
        }
        if (response is LocalResponse.Success) {
            val imageSource = response.data
            // srcFile stays null if saveToTempFile returns null, and the MediaValue then carries a
            // null file.
            srcFile = mediaHelper.saveToTempFile(imageSource)
        }

        // EXIF metadata is read only for dataType 11 and only when a file was saved; every other
        // case leaves metaJson null.
        if (dataType == 11 && srcFile != null) {
            val exif = ExifInterface(srcFile)
            val json = JsonObject()
            json.add("json", mediaHelper.getImageMetaData(exif))
            metaJson = json.toString()
        }

        // Maps the incoming dataType to the schema code stored beside it: 11 becomes 10, 13
        // becomes 4, and both 12 and 28 become 3. Any other value returns a Failure naming it.
        val schemaDataType = when (dataType) {
            11 -> {
                10
            }
            12 -> {
                3
            }
            52 -> {
                12
            }
            13 -> {
                4
            }
            28 -> {
                3
            }
            else -> {
                return LocalResponse.Failure("Invalid data type for media: $dataType")
            }
        }

        value = FieldValue.MediaValue(srcFile, metaJson, dataType, schemaDataType)

        return LocalResponse.Success(value)
    }

    /**
     * Builds one FileAndURL per saved download and, in the same order, one metadata entry, so
     * metadata index i matches files[i]. For lookups or non-array input the result is an empty
     * list with metadata {"json":[]}.
     */
    private suspend fun processMultiPhotoRecords(element: JsonElement): LocalResponse<FieldValue> {
        val files: ArrayList<FileAndURL> = ArrayList()
        val array = JsonArray()

        // Multi-photo items are not downloaded for lookups
        if (!isLookup && element.isJsonArray && element.asJsonArray != null) {
            for (jsonElement in element.asJsonArray) {
                // Each item must be an object with a string "url"; Gson throws on any other shape
                // instead of this method returning a Failure.
                val url = jsonElement.asJsonObject["url"].asString
                val response = downloadMediaUseCase.execute(Datafield(url))
                // The first failed download is returned as is, and the files gathered so far are
                // left out of any result.
                if (response is LocalResponse.Failure) {
                    return response
                }
                if (response is LocalResponse.Success) {
                    val imageSource = response.data

                    val file = mediaHelper.saveToTempFile(imageSource)
                    // An item whose save yields null is skipped, so files can end up shorter than
                    // the input array.
                    if (file != null) {
                        val exif = ExifInterface(file)
                        array.add(mediaHelper.getImageMetaData(exif))
                        files.add(FileAndURL(file, url))
                    }
                }
            }
        }

        val json = JsonObject()
        json.add("json", array)
        val metaJson = json.toString()

        return LocalResponse.Success(
            MultiMediaValue(
                files,
                metaJson,
                dataType,
                12
            )
        )
    }
}
