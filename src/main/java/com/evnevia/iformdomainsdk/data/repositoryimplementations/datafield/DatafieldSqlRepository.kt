package com.evnevia.iformdomainsdk.data.repositoryimplementations.datafield

import android.content.ContentValues

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.datafield.DatafieldLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.upload.SaveMediaParams
import com.evnevia.iformdomainsdk.domain.repository.record.UploadField
import com.evnevia.iformdomainsdk.domain.repository.record.UploadFieldFactory
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia

import net.sqlcipher.database.SQLiteDatabase

/**
 * Sqlite Repository to handle all the database queries for Datafields
 * @param userDatabase Database instance
 */
class DatafieldSqlRepository(
    private val userDatabase: SQLiteDatabase
): DatafieldLocalRepository {
    companion object {
        const val TABLE = "ZCDataField"
        const val TABLE_BLOB = "ZCDataFieldBlob"
    }

    /**
     * Insert new datafield
     * @param datafield Datafield model
     * @param mediaRepository MediaLocalRepository
     * @return Long - ID of the inserted DB Row
     */
    override suspend fun insertNewDataField(
        datafield: Datafield,
        mediaRepository: MediaLocalRepository
    ): Long {
        // Only one of the two columns gets a value. StringValue fills VALUE_TXT and NumberValue
        // fills VALUE_NUM. Media values put their exif data in VALUE_TXT only for data types 11
        // and 52, and every other case leaves both columns null.
        val stringValue: String?
        val numberValue: Double?
        when(datafield.value){
            is FieldValue.StringValue -> {
                stringValue = (datafield.value as FieldValue.StringValue).value
                numberValue = null
            }
            is FieldValue.NumberValue -> {
                numberValue = (datafield.value as FieldValue.NumberValue).value
                stringValue = null
            }
            is FieldValue.MediaValue -> {
                stringValue = if(
                    (datafield.value as FieldValue.MediaValue).dataType == 11
                ){
                    (datafield.value as FieldValue.MediaValue).exifData
                } else {
                    null
                }
                numberValue = null
            }
            is FieldValue.MultiMediaValue -> {
                stringValue = if(
                    (datafield.value as FieldValue.MultiMediaValue).dataType == 52
                ){
                    (datafield.value as FieldValue.MultiMediaValue).exifData
                } else {
                    null
                }
                numberValue = null
            }

            is FieldValue.NullValue -> {
                // A NullValue writes no row and saves no media, and -1 stands in for the row id.
                return -1
            }
            else -> {
                stringValue = null
                numberValue = null
            }
        }

        val contentValues = ContentValues()
        contentValues.put("PAGE_ID", datafield.pageId)
        contentValues.put("ELEMENT_ID", datafield.elementId)
        contentValues.put("RECORD_ID", datafield.recordId)
        contentValues.put("FIELD_TYPE", datafield.value.fieldType)
        contentValues.put("VALUE_TXT", stringValue)
        contentValues.put("VALUE_NUM", numberValue)

        // The row is inserted before any media is saved, so the media can be linked to its new row
        // id. insert returns -1 when it fails, and that -1 would then be passed on as the fieldId.
        val datafieldId = userDatabase.insert(TABLE, null, contentValues)

        if(
            (datafield.value is FieldValue.MediaValue)
            && (datafield.value as FieldValue.MediaValue).tempFile != null
        ){
            // Downloaded media is the original, not a modified assigned copy.
            val mediaParams = SaveMediaParams(
                datafieldId = datafieldId,
                datafieldType = datafield.value.fieldType,
                tempFile = (datafield.value as FieldValue.MediaValue).tempFile,
                modifiedAssignedMedia = false
            )
            mediaRepository.save(mediaParams)
        }

        if(
            (datafield.value is FieldValue.MultiMediaValue)
            && (datafield.value as FieldValue.MultiMediaValue).tempFileList != null
        ){
            val mediaParams = SaveMediaParams(
                datafieldId = datafieldId,
                datafieldType = datafield.value.fieldType,
                tempFileList = (datafield.value as FieldValue.MultiMediaValue).tempFileList!!,
                modifiedAssignedMedia = false
            )
            mediaRepository.save(mediaParams)
        }

        return datafieldId
    }

    /**
     * Get all the Datafields for Fields which are of media type.
     * @param recordId Record ID
     * @return List of Triple containing [DataFieldID (RowId), ElementId, Fieldtype]
     */
    override suspend fun getDatafieldIdsForMediaTypes(recordId: Long): List<Triple<Long, Long, Int>> {
        val cursor = userDatabase.query(
            TABLE,
            arrayOf("ID, ELEMENT_ID, FIELD_TYPE"),
            "RECORD_ID=? and FIELD_TYPE in (3,4,10,12)",
            arrayOf(recordId.toString()),
            null,
            null,
            null
        )

        val ids = mutableListOf<Triple<Long, Long, Int>>()
        cursor.use {
            while (it.moveToNext()){
                // The lookups use the outer cursor, which is the same object as it.
                val id = it.getLong(cursor.getColumnIndex("ID"))
                val elemId = it.getLong(cursor.getColumnIndex("ELEMENT_ID"))
                val fieldType = it.getInt(cursor.getColumnIndex("FIELD_TYPE"))
                ids.add(Triple(id, elemId, fieldType))
            }
        }

        return ids
    }

    /**
     * Insert new data fields
     * @param datafieldList List of Datafields
     * @param mediaRepository MediaLocalRepository
     * @return Unit
     */
    override suspend fun insertDatafields(
        datafieldList: List<Datafield>,
        mediaRepository: MediaLocalRepository
    ) {
        // All inserts share one transaction, so a record's fields commit together. If an insert
        // throws, the transaction is ended without being marked successful and is rolled back.
        userDatabase.beginTransaction()
        try {
            for (datafield in datafieldList) {
                // A NullValue datafield inserts nothing and returns -1, which is ignored here.
                insertNewDataField(datafield, mediaRepository)
            }
            userDatabase.setTransactionSuccessful()
        } finally {
            userDatabase.endTransaction()
        }
    }

    /**
     * Delete all the Datafields for a record
     * @param recordId Record ID
     * @return None
     */
    override suspend fun deleteDatafields(recordId: Long) {
        // Removes only the ZCDataField rows. The ZCDataFieldBlob rows are left in place here.
        userDatabase.delete(
            TABLE,
            "RECORD_ID=?",
            arrayOf(recordId.toString())
        )
    }

    /**
     * Delete a particular datafield
     * @param id ROW ID of the Datafield
     * @return Unit
     */
    override suspend fun deleteDatafield(id: Long) {
        userDatabase.delete(
            TABLE,
            "ID=?",
            arrayOf(id.toString())
        )
    }

    /**
     * Delete a datafield blob from DB
     * @param id DATA_FIELD_ID of the Datafield blob
     */
    override suspend fun deleteBlob(id: Long) {
        userDatabase.delete(
            TABLE_BLOB,
            "DATA_FIELD_ID=?",
            arrayOf(id.toString())
        )
    }

    /**
     * Get all Media DataFields for a given recordId and Media DataType.
     * @param recordId Record Id
     * @param dataype Data-Type of the Media Element
     * @return List of mapped [UploadedMedia] objects
     */
    override suspend fun getBlobURLsFromDataFieldByDataTypeWithMedia(
        recordId: Long,
        dataype: Int
    ): List<UploadedMedia> {
        // Rows whose blob has MEDIA_FILE of -1 are excluded.
        val rawQuery = "SELECT df.ID, df.ELEMENT_ID,df.FIELD_TYPE, dfb.DOWNLOAD_URL FROM " +
                "ZCElement AS e inner join ZCDataField AS df ON e.ID = df.ELEMENT_ID AND " +
                "e.PAGE_ID = df.PAGE_ID inner join ZCDataFieldBlob AS dfb ON df.ID = " +
                "dfb.DATA_FIELD_ID WHERE df.RECORD_ID=? AND e.DATA_TYPE=? AND " +
                "dfb.MEDIA_FILE!=-1"
        val cursor = userDatabase.rawQuery(rawQuery, arrayOf(recordId.toString(), dataype.toString()))

        cursor.use {
            val uploadedMediaList = mutableListOf<UploadedMedia>()
            // An empty result returns an empty list. Rows with a null or empty DOWNLOAD_URL are
            // skipped.
            if(it.moveToFirst()){
                do {
                    val fieldId = it.getLong(0)
                    val elementId = it.getLong(1)
                    val fieldType = it.getInt(2)
                    val url = it.getString(3)

                    if(url != null && url.isNotEmpty()){
                        val media = UploadedMedia(
                            datafieldId = fieldId,
                            elementId = elementId,
                            datafieldType = fieldType,
                            url = url
                        )
                        uploadedMediaList.add(media)
                    }

                } while (it.moveToNext())
            }

            return uploadedMediaList.toList()
        }
    }

    /**
     * Get Image Metadata for a given Datafield row id
     * @param id Datafield Id
     * @return [JsonObject] mapped from the Image Metadata
     */
    override suspend fun getImageMetaData(id: Long): JsonObject {
        val cursor = userDatabase.query(
            TABLE,
            arrayOf("VALUE_TXT"),
            "ID=?",
            arrayOf(id.toString()),
            null,
            null,
            null
        )

        cursor.use {
            if(it.moveToFirst()){
                val textVal = it.getString(it.getColumnIndex("VALUE_TXT"))
                val gson = Gson()
                // VALUE_TXT must hold a JSON object whose "json" member is itself an object. A row
                // with null VALUE_TXT, or one without that member, throws instead of returning an
                // empty object.
                val jsonObject = gson.fromJson(textVal, JsonObject::class.java)["json"]
                return jsonObject.asJsonObject
            }
            // Returns an empty object only when no row has this id.
            return JsonObject()
        }
    }

    /**
     * Function to get list of Metadata about the specific Image in a Repeatable Group
     * @param id Id of the Datafield row
     * @return [JsonArray] of Metadata information about each Image corresponding the  mediaFiles
     * selected in a Repeatable group
     */
    override suspend fun getImagesMetaData(id: Long): JsonArray {
        val cursor = userDatabase.query(
            TABLE,
            arrayOf("VALUE_TXT"),
            "ID=?",
            arrayOf(id.toString()),
            null,
            null,
            null
        )

        cursor.use {
            if(it.moveToFirst()){
                val textVal = it.getString(it.getColumnIndex("VALUE_TXT"))
                val gson = Gson()
                // Same layout as getImageMetaData, but here the "json" member must be an array.
                val jsonArray = gson.fromJson(textVal, JsonObject::class.java)["json"]
                return jsonArray.asJsonArray
            }
            // Returns an empty array only when no row has this id.
            return JsonArray()
        }
    }

    override suspend fun getNonMediaDatafieldsForRecordUpload(recordId: Long): List<UploadField> {
        // The join keeps only rows that have a matching ZCElement. The FIELD_TYPE list is the
        // complement of the one in getDatafieldIdsForMediaTypes, so between them the two queries
        // split a record's fields.
        val rawquery = """
                select ZCDataField.ELEMENT_ID, ZCDataField.VALUE_TXT, ZCDataField.VALUE_NUM,
                ZCElement.DATA_TYPE, ZCElement.OPTION_LIST_ID, ZCElement.REFERENCE_ID_1,
                ZCElement.IS_ENCRYPT
                from ZCDataField 
                inner join ZCElement on ZCDataField.ELEMENT_ID = ZCElement.ID and
                RECORD_ID = ? and FIELD_TYPE not in (3, 4, 10, 12)
            """
                .trimIndent()

        val cursor = userDatabase.rawQuery(rawquery, arrayOf(recordId.toString()))

        cursor.use {
            val nonMediaList = mutableListOf<UploadField>()

            while (it.moveToNext()){
                val elemId = it.getLong(it.getColumnIndex("ELEMENT_ID"))
                val dataType = it.getInt(it.getColumnIndex("DATA_TYPE"))
                val text = it.getString(it.getColumnIndex("VALUE_TXT"))
                // A NULL VALUE_NUM stays null, so the factory can tell an empty number from zero.
                // OPTION_LIST_ID below reads NULL as 0.
                val number = it.getColumnIndex("VALUE_NUM").let { i -> if (it.isNull(i)) null else it.getDouble(i) }
                val refId = it.getString(it.getColumnIndex("REFERENCE_ID_1"))
                // A NULL IS_ENCRYPT reads as 0, so the field is treated as not encrypted.
                val isEnrcypt = it.getInt((it.getColumnIndex("IS_ENCRYPT"))) == 1
                val listId = it.getLong(it.getColumnIndex("OPTION_LIST_ID"))

                nonMediaList.add(
                    UploadFieldFactory.createUploadField(
                        dataType, elemId, listId, text, number, refId, isEnrcypt, userDatabase
                    )
                )
            }

            return nonMediaList
        }
    }

}
