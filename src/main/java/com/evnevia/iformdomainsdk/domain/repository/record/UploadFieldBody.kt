/*
 * Gson request shape for one uploaded field; only annotated properties serialize, and extension
 * and encoding default to null.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UploadFieldBody (
    @SerializedName("element_id") @Expose val elementId: String,
    @SerializedName("value") @Expose val value: String,
    @SerializedName("extension") @Expose val extension: String? = null,
    @SerializedName("encoding") @Expose val encoding: String? = null
)
