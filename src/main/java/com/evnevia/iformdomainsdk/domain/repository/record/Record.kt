package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.TimeFormatter
import java.util.Date

/**
 * A locally stored form record
 */
data class Record(

    /**
     * @property id the local id of the record
     */
    var id: Long,

    /**
     * @property pageId the id of the page the record belongs to
     */
    val pageId: Long,

    val createdDate: Date,

    val modifiedDate: Date,

    /**
     * @property uploadStatus one of the UPLOAD_STATUS_* values
     */
    var uploadStatus: Int,

    val isDraft: Boolean,

    val createdLocation: String,

    val modifiedLocation: String,

    /**
     * @property parentId the related parent record local id
     */
    val parentId: Long,

    /**
     * @property parentServerId the related parent record's server id
     */
    val parentServerId: Long,

    /**
     * @property parentElementId the related parent element
     */
    val parentElementId: Long,

    /**
     * @property serverId server record id
     */
    val serverId: Long,

    /**
     * @property isFromServer indicates whether the record was from the server or created on the device
     */
    val isFromServer: Boolean,

    /**
     * @property isLookup indicates whether the record is a lookup record
     */
    val isLookup: Boolean,

    /**
     * @property javascriptState javascript state from server
     */
    val javascriptState: String
){
    /**
     * The values are not consecutive: 0 and 1, then 100 and 200. Compare a status against these
     * constants, never against its position or order.
     */
    companion object {
        // Upload status constants for RECORD objects
        const val UPLOAD_STATUS_WAITING = 0
        const val UPLOAD_STATUS_UPLOADING = 1
        const val UPLOAD_STATUS_COMPLETED = 100
        const val UPLOAD_STATUS_PARTIAL = 200

        // field name constants
        const val PAGE_JAVASCRIPT = "PAGE_JAVASCRIPT"
        /**
         * These upper-case names are separate from the server's snake_case keys in RECORD_KEYS, so
         * one list is not a substitute for the other.
         */
        const val ID = "ID"
        const val PAGE_ID = "PAGE_ID"
        const val CREATED_DATE = "CREATED_DATE"
        const val MODIFIED_DATE = "MODIFIED_DATE"
        const val UPLOADSTATUS = "UPLOADSTATUS"
        const val IS_DRAFT = "IS_DRAFT"
        const val CREATED_LOCATION = "CREATED_LOCATION"
        const val MODIFIED_LOCATION = "MODIFIED_LOCATION"
        const val PARENT_ID = "PARENT_ID"
        const val PARENT_SERVER_ID = "PARENT_SERVER_ID"
        const val PARENT_ELEMENT_ID = "PARENT_ELEMENT_ID"
        const val SERVER_ID = "SERVER_ID"
        const val IS_FROM_SERVER = "IS_FROM_SERVER"
        const val IS_LOOKUP = "IS_LOOKUP"
        const val JAVASCRIPT_STATE = "JAVASCRIPT_STATE"

        // server side record fields
        val RECORD_KEYS = listOf(
            "id",
            "parent_record_id",
            "parent_page_id",
            "parent_element_id",
            "created_date",
            "created_by",
            "created_location",
            "modified_date",
            "modified_by",
            "modified_location",
            "javascript_state",
            "created_device_id",
            "modified_device_id",
            "server_modified_date"
        )

        /**
         * Convert server json values to the local record object
         */
        fun toRecord(
            jsonRecord: JsonObject,
            pageId: Long,
            isLookup: Boolean
        ): Record {
            // A missing key and an explicit JSON null are treated the same way: both pass null to
            // the date parser. That call also runs when the value is null.
            val createdDateValue = if ((jsonRecord["created_date"] != null) && (jsonRecord["created_date"] != JsonNull.INSTANCE)){
                TimeFormatter.parseServerDateString(jsonRecord["created_date"].asString)
            }
            else{
                TimeFormatter.parseServerDateString(null)
            }
            val modifiedDateValue = if ((jsonRecord["modified_date"] != null) && (jsonRecord["modified_date"] != JsonNull.INSTANCE)){
                TimeFormatter.parseServerDateString(jsonRecord["modified_date"].asString)
            }
            else{
                TimeFormatter.parseServerDateString(null)
            }
            // If the location is absent or JSON null, it is stored as "", so the non-null String
            // property always gets a value.
            val createdLocationValue = if ((jsonRecord["created_location"] != null) && (jsonRecord["created_location"] != JsonNull.INSTANCE)){
                jsonRecord["created_location"].asString
            }
            else{
                ""
            }
            val modifiedLocationValue = if ((jsonRecord["modified_location"] != null) && (jsonRecord["modified_location"] != JsonNull.INSTANCE)){
                jsonRecord["modified_location"].asString
            }
            else{
                ""
            }
            // These three keys have no null checks. If a key is missing, the Kotlin call gets null
            // and throws. A JSON null or a non-numeric value makes asLong throw, so the server
            // object must carry all three as numbers.
            val parentRecordId = jsonRecord["parent_record_id"].asLong
            val parentElementId = jsonRecord["parent_element_id"].asLong
            val recordId = jsonRecord["id"].asLong
            // A missing or null javascript_state becomes "", since the property cannot hold null.
            val javascriptState = if ((jsonRecord["javascript_state"] != null) && (jsonRecord["javascript_state"] != JsonNull.INSTANCE)){
                jsonRecord["javascript_state"].asString
            }
            else{
                ""
            }

            // Positional order follows the constructor. The local id is -1 and the local parentId
            // is 0, while the server's parent_record_id fills parentServerId and the server's "id"
            // fills serverId. Every converted record starts as WAITING, a draft, and isFromServer
            // = true.
            return Record(-1,
                pageId,
                createdDateValue,
                modifiedDateValue,
                UPLOAD_STATUS_WAITING,
                true,
                createdLocationValue,
                modifiedLocationValue,
                0,
                parentRecordId,
                parentElementId,
                recordId,
                true,
                isLookup,
                javascriptState,
            )
        }
    }
}
