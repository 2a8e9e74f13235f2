/*
 * Describes which part of a form a failure concerns: no detail, a page, an element on a page, or
 * an option list. Gson annotations map each field to a snake_case JSON key, and
 * LocalResponse.Failure holds one of these, defaulting to None.
 */
package com.evnevia.iformdomainsdk.domain.repository

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

sealed class FailureData {
    /**
     * Singleton used when a failure has no location attached.
     */
    object None : FailureData()
    data class PageFailure(
        @Expose @SerializedName("page_id") val pageId: Long,
        @Expose @SerializedName("page_label") val pageLabel: String
    ) : FailureData()

    data class ElementFailure(
        @Expose @SerializedName("element_label") val elementLabel: String,
        @Expose @SerializedName("page_id") val pageId: Long,
        @Expose @SerializedName("page_label") val pageLabel: String
    ) : FailureData()

    data class OptionListFailure(
        @Expose @SerializedName("option_list_id") val optionListId: Long,
        @Expose @SerializedName("option_list_name") val optionListName: String
    ) : FailureData()

}
