package com.evnevia.iformdomainsdk.domain.repository.elementdependency

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * @param parentElementId The element id that sends the notification.
 * @param notifyElementId The element id to which the notification is sent.
 * @property type The dependency type.
 */
data class ElementDependency(
        @Expose
        @SerializedName("PARENT_ELEMENT_ID") val parentElementId: Long,

        @Expose
        @SerializedName("NOTIFY_ELEMENT_ID") val notifyElementId: Long,

        @Expose
        @SerializedName("TYPE") val type: String
)
