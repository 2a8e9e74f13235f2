package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * @property parentRecordId the related parent record's server id
 * @property parentPageId the related parent page's id
 * @property parentElementId the related parent element
 * @property serverRecordId null if the record was created locally in the app, otherwise is the server id.
 */
data class RecordUploadBody(
    @Expose
    @SerializedName("parent_record_id")
    val parentRecordId: Long,

    @Expose
    @SerializedName("parent_page_id")
    val parentPageId: Long,

    @Expose
    @SerializedName("parent_element_id")
    val parentElementId: Long,

    @Expose
    @SerializedName("id")
    val serverRecordId: Long?,

    @Expose
    @SerializedName("created_date")
    val createdDate: String,

    @Expose
    @SerializedName("modified_date")
    val modifiedDate: String,

    @Expose
    @SerializedName("created_location")
    val createdLocation: String,

    @Expose
    @SerializedName("modified_location")
    val modifiedLocation: String,

    @Expose
    @SerializedName("device_id")
    val deviceId: String,

    @Expose
    @SerializedName("javascript_state")
    val javascriptState: String?,

    @Expose
    @SerializedName("client_id")
    val clientId: Long,

    @Expose
    @SerializedName("client_parent_id")
    val clientParentId: Long,

    @Expose
    @SerializedName("fields")
    val fields: List<UploadFieldBody>
)
