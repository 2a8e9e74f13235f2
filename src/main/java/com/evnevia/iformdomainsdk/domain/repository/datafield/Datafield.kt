/*
 * Holds one field value keyed by page, element and record ids, plus integer type codes and
 * database column names.
 */
package com.evnevia.iformdomainsdk.domain.repository.datafield

data class Datafield(
    val pageId: Long,
    val elementId: Long,
    var recordId: Long,
    val value: FieldValue
) {

    companion object {
        const val TYPE_TXT = 0
        const val TYPE_FLOAT = 1
        const val TYPE_DATE = 2
        const val TYPE_IMG = 3
        const val TYPE_BLOB = 4
        const val TYPE_ARRAY = 5
        const val TYPE_MAP = 6
        const val TYPE_JSON = 7
        const val TYPE_INT = 8
        const val TYPE_LONG = 9
        const val TYPE_TAGGED_IMG = 10
        const val TYPE_TIMER = 11
        const val TYPE_TAGGED_IMG_ARRAY = 12

        // DB columns
        const val ID = "ID"
        const val FIELD_TYPE = "FIELD_TYPE"
        const val PAGE_ID = "PAGE_ID"
        const val ELEMENT_ID = "ELEMENT_ID"
        const val RECORD_ID = "RECORD_ID"
        const val VALUE_TXT = "VALUE_TXT"
        const val VALUE_NUM = "VALUE_NUM"

    }
}
