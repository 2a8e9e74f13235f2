/*
 * Models a field value as a sealed set of variants (text, number, media file, media file list,
 * none), each carrying an integer fieldType.
 */
package com.evnevia.iformdomainsdk.domain.repository.datafield

import com.evnevia.iformdomainsdk.domain.repository.media.upload.FileAndURL

import java.io.File
import java.util.ArrayList

sealed class FieldValue(val fieldType: Int = -1) {
    class StringValue(val value: String, fieldType: Int) : FieldValue(fieldType)
    class NumberValue(val value: Double, fieldType: Int) : FieldValue(fieldType)
    class MediaValue(val tempFile: File?, val exifData: String?, val dataType: Int, fieldType: Int) : FieldValue(fieldType)
    class MultiMediaValue(val tempFileList: ArrayList<FileAndURL>?, val exifData: String?, val dataType: Int, fieldType: Int) : FieldValue(fieldType)

    /**
     * Takes the default fieldType of -1, which lies outside the 0 to 12 codes in Datafield.
     */
    object NullValue : FieldValue()
}
