/*
 * Reads a record's data fields from the encrypted SQLite database and turns each stored row into a
 * typed value. getDataFieldsForRecord finds the field IDs for a record, then calls getDataField
 * for each one. getDataField fills the row's columns and passes it to createValue, which chooses a
 * conversion by field type. Some types read a media file keyed by the field's primary key. Others
 * ask elementDao for the owning element's option list or data type.
 */
package com.dalledor.apps.iform.core.repositories

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCBitmap
import com.dalledor.apps.iform.core.data.ZCDataField
import com.dalledor.apps.iform.core.data.ZCMap
import com.dalledor.apps.iform.core.data.ZCOptionList
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.widget.ZCTimer
import net.sqlcipher.Cursor
import org.apache.commons.io.IOUtils
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Date

internal class SqlDataFieldDao(
    private val elementDao: ElementDao
) : DataFieldDao {

    private fun loadBitmap(file: File): Bitmap {
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    /**
     * The file name is built from the field's primary key, so key 42 gives media_42; types 3, 4
     * and 10 read this path.
     */
    private fun loadMediaFile(id: Long): File {
        return File(EMApplication.getMediaFolder(), "media_$id")
    }

    /**
     * Both columns are read whatever the type, and each branch uses one of them or the media file;
     * an unlisted type gives null.
     */
    private suspend fun createValue(field: ZCDataField, cursor: Cursor): Any? {
        val valueText = cursor.getString(cursor.getColumnIndex("VALUE_TXT"))
        val valueNum = cursor.getDouble(cursor.getColumnIndex("VALUE_NUM"))
        // The value is stored either as text or as a number, depending on the field type
        return when (field.fieldType) {
            0 -> valueText
            1 -> valueNum
            // VALUE_NUM holds seconds, and Date expects epoch milliseconds, so 1.5 becomes 1500
            // ms.
            2 -> Date((valueNum * 1000).toLong())
            3 -> BitmapFactory.decodeFile(loadMediaFile(field.primaryKey).absolutePath)
            4 -> {
                val blob = loadMediaFile(field.primaryKey)
                try {
                    // The whole file is read into memory and the stream is closed by use; a read
                    // failure is logged and gives null.
                    val data = FileInputStream(blob).use { fis -> IOUtils.toByteArray(fis) }
                    data
                } catch (e: IOException) {
                    Timber.e(e)
                    null
                }
            }
            5 -> {
                // Value is a string of zeros and ones marking the checked state of each option, in option list order
                val values = HashMap<String, Any>()
                val element = elementDao.getElement(field.elementId)
                if (element.optionListId > 0) {
                    val list = ZCOptionList(element.optionListId)
                    // Character i maps to the option at sort order i, so "0110" marks the options
                    // at orders 1 and 2 as true; unchecked options are left out of the map, and
                    // orders with no key are skipped.
                    for (i in 0 until valueText.length) {
                        if (valueText[i] != '0') {
                            list.getKeyForSortOrder(i)?.let { key ->
                                values[key] = true
                            }
                        }
                    }
                }
                values
            }
            6 -> ZCMap(valueText)
            7 -> {
                val element = elementDao.getElement(field.elementId)
                // For data type 50 the text becomes a Gson JsonObject, and this return leaves
                // createValue from inside the let; null text or a parse error ends in null.
                if (element.dataType == 50) {
                    valueText?.let {
                        try {
                            val jsonElement = JsonParser().parse(it)
                            return jsonElement.asJsonObject
                        } catch (e: JsonParseException) {
                            Timber.e(e)
                        }
                    }
                    null
                } else {
                    // Otherwise only the "json" entry of the parsed object becomes the value.
                    try {
                        Util.jsonObjectToMap(JSONObject(valueText))["json"]
                    } catch (e: JSONException) {
                        Timber.e(e)
                        null
                    }
                }
            }
            8 -> valueNum.toInt()
            9 -> valueNum.toLong()
            10 -> {
                val img = ZCBitmap()
                // With null text an empty ZCBitmap is returned, without metadata or photo path.
                valueText?.let { json ->
                    @Suppress("UNCHECKED_CAST")
                    img.setMetadata(Util.jsonObjectToMap(JSONObject(json))["json"] as HashMap<String, String>)
                    img.photoPath = loadMediaFile(field.primaryKey).absolutePath
                }
                img
            }
            11 -> {
                valueText?.let {
                    try {
                        // The timer is rebuilt from its stored JSON and tied to the field's
                        // element; null text or bad JSON gives null.
                        ZCTimer(field.elementId, JSONObject(it))
                    } catch (e: JSONException) {
                        Timber.e(e)
                        null
                    }
                }
            }
            12 -> ZCBitmap()
            else -> null
        }
    }

    /**
     * If no row matches, the field carries only its id; fieldType must be set before createValue,
     * which branches on it.
     */
    suspend fun getDataField(id: Long): ZCDataField {
        val db = EMApplication.getDatabase()
        db.query(
            "ZCDataField",
            arrayOf(
                "ID",
                "PAGE_ID",
                "ELEMENT_ID",
                "RECORD_ID",
                "FIELD_TYPE",
                "VALUE_TXT",
                "VALUE_NUM"
            ),
            "ID=?",
            arrayOf("$id"), null, null, null,
        ).use { cursor ->
            return ZCDataField(id).apply {
                if (cursor.moveToFirst()) {
                    pageId = cursor.getLong(cursor.getColumnIndex("PAGE_ID"))
                    elementId = cursor.getLong(cursor.getColumnIndex("ELEMENT_ID"))
                    recordId = cursor.getLong(cursor.getColumnIndex("RECORD_ID"))
                    fieldType = cursor.getInt(cursor.getColumnIndex("FIELD_TYPE"))
                    value = createValue(this, cursor)
                }
            }
        }
    }

    /**
     * IDs are collected first and each field is loaded by its own query, so n fields cost n+1
     * queries; a record with no rows gives an empty list.
     */
    override suspend fun getDataFieldsForRecord(recordId: Long): List<ZCDataField> {
        val db = EMApplication.getDatabase()
        db.query(
            "ZCDataField",
            arrayOf("ID"),
            "RECORD_ID=?",
            arrayOf("$recordId"), null, null, null
        ).use { cursor ->
            val retList = ArrayList<ZCDataField>()
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex("ID"))
                retList.add(getDataField(id))
            }
            return retList
        }
    }

}
