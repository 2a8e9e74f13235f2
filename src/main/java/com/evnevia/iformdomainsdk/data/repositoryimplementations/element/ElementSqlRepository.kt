/*
 * Persists form elements to ZCElement, and reads or patches single element rows. save writes a
 * page's elements in one transaction through saveElement. saveLabelIcon and
 * saveAttachmentLocalLink each update one column of an existing row by ID, so they only change
 * anything after that row has been inserted. getIdDataTypeFromNamePageId looks an element up by
 * its name within a page.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.element

import android.content.ContentValues
import com.evnevia.iformdomainsdk.data.TimeFormatter
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.element.ElementLocalRepository
import net.sqlcipher.database.SQLiteDatabase

internal class ElementSqlRepository(private val userDatabase: SQLiteDatabase) : ElementLocalRepository {

    companion object {
        const val TABLE = "ZCElement"
    }

    /**
     * The icon bytes are stored as a blob; an ID that matches no row leaves the table unchanged,
     * and the update count is not checked.
     */
    override suspend fun saveLabelIcon(id: Long, labelIcon: ByteArray) {
        ContentValues(1).let { cv ->
            cv.put("LABEL_ICON", labelIcon)
            userDatabase.update(TABLE, cv, "ID=?", arrayOf("$id"))
        }
    }

    override suspend fun saveAttachmentLocalLink(elementId: Long, attachmentLink: String?) {
        ContentValues(1).let { cv ->
            cv.put("ATTACHMENT_LINK", attachmentLink)
            userDatabase.update(TABLE, cv, "ID=?", arrayOf("$elementId"))
        }
    }

    override suspend fun getIdDataTypeFromNamePageId(
        name: String,
        pageId: Long
    ): Triple<Long, Int, String?>? {
        // The query filters on both NAME and PAGE_ID, so a name is matched only within the given
        // page.
        userDatabase.query(
            TABLE,
            arrayOf("ID", "DATA_TYPE", "LABEL"),
            "NAME=? and PAGE_ID=?",
            arrayOf(name, pageId.toString()),
            null, null, null
        ).use {
            // Only the first matching row is read, and no match gives null; LABEL can come back
            // null, hence the nullable String.
            return if (it.moveToFirst()) {
                Triple(
                    it.getLong(it.getColumnIndex("ID")),
                    it.getInt(it.getColumnIndex("DATA_TYPE")),
                    it.getString(it.getColumnIndex("LABEL"))
                )
            } else null
        }
    }

    override suspend fun save(data: Pair<Long, List<Element>>) {
        userDatabase.beginTransaction()
        try {
            // Every element is inserted with the page id from the pair; if any insert throws, the
            // whole batch is rolled back because success is never set.
            data.second.forEach {
                saveElement(data.first, it)
            }
            userDatabase.setTransactionSuccessful()
        } finally {
            userDatabase.endTransaction()
        }
    }

    private fun saveElement(pageId: Long, element: Element) {
        ContentValues().let { cv ->
            cv.put("ID", element.id)
            cv.put("PAGE_ID", pageId)
            cv.put("NAME", element.name)
            cv.put("DESCRIPTION", element.description)
            cv.put("VERSION", element.version)
            // dates are stored as seconds since the epoch
            cv.put("CREATED_DATE", TimeFormatter.parseServerDateString(element.createdDate).time / 1000.00)
            cv.put("CREATED_BY", element.createdBy)
            cv.put("MODIFIED_DATE", TimeFormatter.parseServerDateString(element.modifiedDate).time / 1000.00)
            cv.put("MODIFIED_BY", element.modifiedBy)
            cv.put("DATA_TYPE", element.dataType)
            cv.put("DATA_SIZE", element.dataSize)
            cv.put("WIDGET_TYPE", element.widgetType)
            cv.put("LABEL", element.label)
            cv.put("SORT_ORDER", element.sortOrder)
            // OPTION_LIST_ID is put only for a positive id; a null, zero or negative id leaves the
            // column out of the insert.
            element.optionListId?.also {
                if (it > 0) cv.put("OPTION_LIST_ID", it)
            }
            cv.put("DEFAULT_VALUE", element.defaultValue)
            cv.put("LOW_VALUE", element.lowValue)
            cv.put("HIGH_VALUE", element.highValue)
            cv.put("IS_REQUIRED", element.isRequired)
            cv.put("CONDITION_VALUE", element.conditionValue)
            cv.put("CLIENT_VALIDATION", element.clientValidation)
            cv.put("IS_DISABLED", element.isDisabled)
            cv.put("REFERENCE_ID_1", element.referenceId1)
            cv.put("REFERENCE_ID_2", element.referenceId2)
            cv.put("REFERENCE_ID_3", element.referenceId3)
            cv.put("REFERENCE_ID_4", element.referenceId4)
            cv.put("REFERENCE_ID_5", element.referenceId5)
            cv.put("DYNAMIC_VALUE", element.dynamicValue)
            cv.put("ATTACHMENT_LINK", element.attachmentLink)
            cv.put("IS_READONLY", element.isReadOnly)
            cv.put("VALIDATION_MESSAGE", element.validationMessage)
            cv.put("SMART_TBL_SEARCH", element.smartTableSearch)
            cv.put("SMART_TBL_SEARCH_COL", element.getSmartTableSearchValue())
            cv.put("IS_ENCRYPT", element.isEncrypt)
            cv.put("IS_HIDE_TYPING", element.hideTyping)
            cv.put("IS_ACTION", element.isAction)
            cv.put("KEYBOARD_TYPE", element.keyboardType)
            cv.put("DYNAMIC_LABEL", element.dynamicLabel)
            userDatabase.insert(TABLE, null, cv)
        }
    }
}
