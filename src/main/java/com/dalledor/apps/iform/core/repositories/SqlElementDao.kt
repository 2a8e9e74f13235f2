/*
 * Builds ZCElement objects from the ZCElement table, taking the label from ZCElementLabel for the
 * current language when one exists. getElement reads one row by id, turns the icon blob into a
 * Bitmap through createBitmap and fills the dynamic attributes from the injected
 * ElementAttributeDao after AttributeValidator checks them. getElementsForPageBySortOrder first
 * selects the ids of the page's enabled elements in sort order and then calls getElement for each
 * one, so each element costs its own query. Two DISTINCT queries return the option list ids and
 * the subform page ids that a page refers to. Each method closes its cursor in a finally block or
 * with use, even when reading fails.
 */
package com.dalledor.apps.iform.core.repositories

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCElement
import com.dalledor.apps.iform.core.repositories.elementattributes.ElementAttributeDao
import com.dalledor.apps.iform.core.util.AttributeValidator
import com.dalledor.apps.iform.core.util.Util

import java.util.Date

/**
 * Each constant must match a column name in the query results below, because values are looked up
 * with getColumnIndex. A name missing from the result gives index -1, and reading that index
 * fails.
 */
private const val PAGE_ID_COLUMN = "PAGE_ID"
private const val NAME_COLUMN = "NAME"
private const val DESCRIPTION_COLUMN = "DESCRIPTION"
private const val VERSION_COLUMN = "VERSION"
private const val CREATED_DATE_COLUMN = "CREATED_DATE"
private const val CREATED_BY_COLUMN = "CREATED_BY"
private const val LAST_MODIFIED_DATE_COLUMN = "MODIFIED_DATE"
private const val LAST_MODIFIED_BY_COLUMN = "MODIFIED_BY"
private const val COLUMN_NAME_COLUMN = "COLUMN_NAME"
private const val DATA_TYPE_COLUMN = "DATA_TYPE"
private const val DATA_SIZE_COLUMN = "DATA_SIZE"
private const val WIDGET_TYPE_COLUMN = "WIDGET_TYPE"
/**
 * This is not a table column but the alias that getElement's SELECT gives to the label it picks.
 */
private const val LOCALIZED_LABEL_COLUMN = "LOCALIZED_LABEL"
private const val UNIT_OF_MEASUREMENT_COLUMN = "UNIT_OF_MEASUREMENT"
private const val SORT_ORDER_COLUMN = "SORT_ORDER"
private const val OPTION_LIST_ID_COLUMN = "OPTION_LIST_ID"
private const val DEFAULT_VALUE_COLUMN = "DEFAULT_VALUE"
private const val LOW_VALUE_COLUMN = "LOW_VALUE"
private const val HIGH_VALUE_COLUMN = "HIGH_VALUE"
private const val IS_REQUIRED_COLUMN = "IS_REQUIRED"
private const val CONDITION_VALUE_COLUMN = "CONDITION_VALUE"
private const val CLIENT_VALIDATION_COLUMN = "CLIENT_VALIDATION"
private const val IS_DISABLED_COLUMN = "IS_DISABLED"
private const val REFERENCE_ID_1_COLUMN = "REFERENCE_ID_1"
private const val REFERENCE_ID_2_COLUMN = "REFERENCE_ID_2"
private const val REFERENCE_ID_3_COLUMN = "REFERENCE_ID_3"
private const val REFERENCE_ID_4_COLUMN = "REFERENCE_ID_4"
private const val REFERENCE_ID_5_COLUMN = "REFERENCE_ID_5"
private const val DYNAMIC_VALUE_COLUMN = "DYNAMIC_VALUE"
private const val ATTACHMENT_LINK_COLUMN = "ATTACHMENT_LINK"
private const val IS_READ_ONLY_COLUMN = "IS_READONLY"
private const val VALIDATION_MESSAGE_COLUMN = "VALIDATION_MESSAGE"
private const val SMART_TABLE_SEARCH_COLUMN = "SMART_TBL_SEARCH"
private const val SMART_TABLE_SEARCH_COLUMN_NAME_COLUMN = "SMART_TBL_SEARCH_COL"
private const val IS_ENCRYPT_COLUMN = "IS_ENCRYPT"
private const val IS_HIDE_TYPING_COLUMN = "IS_HIDE_TYPING"
private const val LABEL_ICON_COLUMN = "LABEL_ICON"
private const val KEYBOARD_TYPE_COLUMN = "KEYBOARD_TYPE"
private const val DYNAMIC_LABEL_COLUMN = "DYNAMIC_LABEL"

/**
 * Data access object for [ZCElement] entities using SQL based database.
 */
class SqlElementDao(private val attributeDao: ElementAttributeDao) : ElementDao {

    /** Convert image blob to bitmap. */
    fun createBitmap(iconBlob: ByteArray?) : Bitmap? {
        // A NULL LABEL_ICON column gives null here. BitmapFactory also returns null when the bytes
        // cannot be decoded, so callers must handle a missing icon either way.
        if (iconBlob != null) {
            return BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.size)
        }
        return null
    }

    /**
     *
     * Loads the element from the database by unique Id and converts it
     * to a [ZCElement].
     * The values are loaded from the database based on the locale and page
     * the element belongs to.
     *
     * @param id Element unique Id.
     * @return The element entity.
     */
    override suspend fun getElement(id: Long): ZCElement {
        val db = EMApplication.getDatabase()
        // This value is bound to ZCElementLabel.LANG_CODE in the join, so a label is found only
        // for an exact match on this string.
        val lang = Util.langWithRegionFiltered()
        // The left join keeps the element row when no label exists for the language, and ifnull
        // then falls back to ZCElement.LABEL. For example, with no matching ZCElementLabel row the
        // translated LABEL is NULL and the alias takes the base label. Both tables also return a
        // column named LABEL, which is why the code reads the alias and not LABEL.
        val cursor = db.rawQuery("Select ZCElement.*"
                + ", ZCElementLabel.LABEL, ifnull(ZCElementLabel.LABEL,"
                + " ZCElement.LABEL) AS " + LOCALIZED_LABEL_COLUMN
                + " from ZCElement left join ZCElementLabel on "
                + "ZCElement.PAGE_ID = ZCElementLabel.Page_ID AND "
                + "ZCElement.ID = ZCElementLabel.ELEMENT_ID AND "
                + "ZCElementLabel.LANG_CODE"
                + "=? Where ZCElement.ID=?", arrayOf(lang, id.toString()))

        // The element is created before the query result is checked. When no row has this id it is
        // returned with only its id set, and no error is raised.
        val element = ZCElement(id)
        try {
            if (cursor.moveToFirst()) {
                with(cursor) {
                    element.pageId = getInt(getColumnIndex(PAGE_ID_COLUMN))
                    element.name = getString(getColumnIndex(NAME_COLUMN))
                    element.description = getString(getColumnIndex(DESCRIPTION_COLUMN))
                    element.setVersion(getInt(getColumnIndex(VERSION_COLUMN)))
                    // Dates are stored in seconds. A NULL column reads as 0, which gives the epoch
                    // itself.
                    element.setCreatedDate(Date(getLong(getColumnIndex(CREATED_DATE_COLUMN)) * 1000))
                    element.setCreatedBy(getString(getColumnIndex(CREATED_BY_COLUMN)))
                    // The modified date gets the same seconds-to-milliseconds scaling. For
                    // example, 1000 stored becomes Date(1000000).
                    element.setModifiedDate(Date(getLong(getColumnIndex(LAST_MODIFIED_DATE_COLUMN)) * 1000))
                    element.setModifiedBy(getString(getColumnIndex(LAST_MODIFIED_BY_COLUMN)))
                    element.setColumnName(getString(getColumnIndex(COLUMN_NAME_COLUMN)))
                    element.dataType = getInt(getColumnIndex(DATA_TYPE_COLUMN))
                    element.dataSize = getInt(getColumnIndex(DATA_SIZE_COLUMN))
                    element.widgetType = getString(getColumnIndex(WIDGET_TYPE_COLUMN))
                    element.label = getString(getColumnIndex(LOCALIZED_LABEL_COLUMN))
                    element.setUnitOfMeasurement(getString(getColumnIndex(UNIT_OF_MEASUREMENT_COLUMN)))
                    element.sortOrder = getInt(getColumnIndex(SORT_ORDER_COLUMN))
                    // A NULL here reads as 0, which getOptionListIdsForPage treats as no option
                    // list.
                    element.optionListId = getLong(getColumnIndex(OPTION_LIST_ID_COLUMN))
                    element.setDefaultValue(getString(getColumnIndex(DEFAULT_VALUE_COLUMN)))
                    element.lowValue = getString(getColumnIndex(LOW_VALUE_COLUMN))
                    element.highValue = getString(getColumnIndex(HIGH_VALUE_COLUMN))
                    // Only a stored 1 gives true. NULL reads as 0 and gives false, and so does any
                    // other number such as 2. The same applies to every flag read below.
                    element.setIsRequired(getInt(getColumnIndex(IS_REQUIRED_COLUMN)) == 1)
                    element.conditionalValue = getString(getColumnIndex(CONDITION_VALUE_COLUMN))
                    element.clientValidation = getString(getColumnIndex(CLIENT_VALIDATION_COLUMN))
                    element.setIsDisabled(getInt(getColumnIndex(IS_DISABLED_COLUMN)) == 1)
                    element.referenceId1 = getString(getColumnIndex(REFERENCE_ID_1_COLUMN))
                    element.setReferenceId2(getString(getColumnIndex(REFERENCE_ID_2_COLUMN)))
                    element.setReferenceId3(getString(getColumnIndex(REFERENCE_ID_3_COLUMN)))
                    element.referenceId4 = getString(getColumnIndex(REFERENCE_ID_4_COLUMN))
                    element.referenceId5 = getString(getColumnIndex(REFERENCE_ID_5_COLUMN))
                    element.dynamicValue = getString(getColumnIndex(DYNAMIC_VALUE_COLUMN))
                    element.attachmentLink = getString(getColumnIndex(ATTACHMENT_LINK_COLUMN))
                    element.setIsReadOnly(getInt(getColumnIndex(IS_READ_ONLY_COLUMN)) == 1)
                    element.validationMessage = getString(getColumnIndex(VALIDATION_MESSAGE_COLUMN))
                    element.smartTblSearch = getString(getColumnIndex(SMART_TABLE_SEARCH_COLUMN))
                    element.smartTblSearchCol = getString(getColumnIndex(SMART_TABLE_SEARCH_COLUMN_NAME_COLUMN))
                    element.setEncrypt(getInt(getColumnIndex(IS_ENCRYPT_COLUMN)) == 1)
                    element.setShouldHideTyping(getInt(getColumnIndex(IS_HIDE_TYPING_COLUMN)) == 1)

                    // The blob is decoded right away, so each element loaded holds its own Bitmap.
                    element.labelIcon = createBitmap(getBlob(getColumnIndex(LABEL_ICON_COLUMN)))

                    element.keyboardType = getInt(getColumnIndex(KEYBOARD_TYPE_COLUMN))
                    element.dynamicLabel = getString(getColumnIndex(DYNAMIC_LABEL_COLUMN))

                    // This runs after pageId has been read from the row, because the attribute
                    // lookup needs both the page and the element id.
                    element.dynamicAttributesMap = AttributeValidator(attributeDao.getElementAttributes(element.pageId.toLong(), id)).validateAttributes()
                }
            }
        }
        finally {
            // The cursor is closed even if a column read or the attribute lookup throws.
            cursor.close()
        }

        return element
    }

    /**
     *
     * Get element unique Id from its name.
     *
     * @param name Element name.
     * @param pageId Id of page where the element belongs to.
     *
     * @return An identifier of the element. -1 if element not found.
     */
    override suspend fun getElementIdFromName(name: String, pageId: Long): Long {
        val db = EMApplication.getDatabase()

        // The query has no ORDER BY, so when two elements on the page share a name, which id comes
        // back is not defined.
        val cursor = db.query("ZCElement",
                arrayOf("ID"),
                "PAGE_ID=? and NAME=?",
                arrayOf(pageId.toString(), name),
                null,
                null,
                null)
        try {
            if (cursor.moveToFirst()) {
                // Only the first matching row is read.
                val elementId = cursor.getLong(cursor.getColumnIndex("ID"))
                return elementId
            }
        } finally {
            cursor.close()
        }

        // The sentinel -1 means no element with this name exists on the page.
        return -1
    }

    /**
     *
     * Loads all elements that belong to the page ordering by the element sort order.
     *
     * @param pageId The given page identifier.
     * @return A list of [ZCElement] that includes all elements from particular page.
     */
    override suspend fun getElementsForPageBySortOrder(pageId: Long): List<ZCElement> {
        val db = EMApplication.getDatabase()
        // A NULL IS_DISABLED must be matched explicitly, because in SQL "NULL<>1" is not true and
        // the row would be dropped. So NULL counts as enabled, and only rows equal to 1 are left
        // out. Rows are returned in ascending SORT_ORDER.
        val cursor = db.query("ZCElement",
                arrayOf("ID"),
                "$PAGE_ID_COLUMN=? AND ($IS_DISABLED_COLUMN<>1 OR $IS_DISABLED_COLUMN Is Null)",
                arrayOf(pageId.toString()),
                null,
                null,
                SORT_ORDER_COLUMN)
        val items = ArrayList<ZCElement>()
        try {
            // moveToNext starts before the first row, so an empty page gives an empty list without
            // error.
            while (cursor.moveToNext()) {
                // getElement opens its own cursor while this one is still open. It does not check
                // IS_DISABLED, which is why the filter has to be applied in the id query above.
                val element = getElement(cursor.getLong(cursor.getColumnIndex("ID")))
                items.add(element)
            }
        } finally {
            cursor.close()
        }
        return items
    }

    /**
     *
     * Returns option list identifiers greater than zero that are referenced
     * by elements on the page with given identifier.
     *
     * @param pageId The page identifier that may have option list references.
     * @return List of all option lists identifiers used on the page.
     */
    override suspend fun getOptionListIdsForPage(pageId: Long): List<Long> {
        val db = EMApplication.getDatabase()
        // use closes the cursor when the block ends, including when it ends through the return
        // inside it.
        db.rawQuery("SELECT DISTINCT " + OPTION_LIST_ID_COLUMN +
                " FROM ZCElement WHERE PAGE_ID=?",
                arrayOf(pageId.toString())).use { cursor ->
            val items = ArrayList<Long>()
            while (cursor.moveToNext()) {
                val optionListId = cursor.getLong(cursor.getColumnIndex(OPTION_LIST_ID_COLUMN))
                // DISTINCT still passes NULL and 0, both of which read as 0, so they are filtered
                // here. For example, stored values NULL, 0, 5, 5 give the distinct rows NULL, 0, 5
                // and the result [5].
                if (optionListId > 0)
                    items.add(optionListId)
            }

            return items
        }
    }

    /**
     *
     * Returns subform page identifiers for elements on the page
     * that are referencing subform.
     *
     * @param pageId The page identifier that may have subform references.
     * @return List of all subform identifiers used on the page.
     */
    override suspend fun getSubformPageIdsForPage(pageId: Long): List<Long> {
        val db = EMApplication.getDatabase()
        // For rows with DATA_TYPE 18, the DATA_SIZE value is returned as the subform page id.
        db.rawQuery("SELECT DISTINCT " + DATA_SIZE_COLUMN +
                " FROM ZCElement WHERE DATA_TYPE=18 AND PAGE_ID=?",
                arrayOf(pageId.toString())).use { cursor ->
            val items = ArrayList<Long>()
            while (cursor.moveToNext()) {
                val subformPageId = cursor.getLong(cursor.getColumnIndex(DATA_SIZE_COLUMN))
                // Unlike the option list ids, these values are not filtered, so a NULL DATA_SIZE
                // would come back as 0.
                items.add(subformPageId)
            }
            return items
        }
    }
}
