/*
 * Turns a failed local response into the matching sync error message, picking the subclass by the
 * kind of failure data so that page, element or option-list details sit beside the title, endpoint
 * URL and response text. Every branch takes the URL from decodedUrl and the response text from
 * message.
 */
package com.dalledor.apps.iform.core.syncreport

import android.content.Context

import com.dalledor.apps.iform.core.R
import com.evnevia.iformdomainsdk.domain.repository.FailureData
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

object SyncErrorMessageGenerator {
    fun createErrorMessage(
        failure: LocalResponse.Failure,
        title: String,
        context: Context
    ): SyncMessage = when (val failureData = failure.failureData) {
            is FailureData.PageFailure -> {
                ApiFailurePageSyncErrorMessage(
                    title = title,
                    pageName = failureData.pageLabel,
                    pageId = failureData.pageId,
                    url = failure.decodedUrl,
                    response = failure.message
                )
            }

            is FailureData.ElementFailure -> {
                ApiFailureElementSyncErrorMessage(
                    title = title,
                    pageName = failureData.pageLabel,
                    pageId = failureData.pageId,
                    elementName = failureData.elementLabel,
                    url = failure.decodedUrl,
                    response = failure.message
                )
            }

            is FailureData.OptionListFailure -> {
                ApiFailureOptionListSyncErrorMessage(
                    title = title,
                    optionListName = failureData.optionListName,
                    optionListId = failureData.optionListId,
                    url = failure.decodedUrl,
                    response = failure.message
                )
            }

            is FailureData.None -> {
                var finalTitle = title
                // With no page, element or option list named, a pageId above -1 is joined to the
                // title through the two-string resource, so title "Upload failed" with pageId 42
                // passes both to that format, while -1 or lower keeps the title as given.
                if (failure.pageId > -1) {
                    finalTitle = context.getString(R.string.concat_two_strings_with_space, title, "${failure.pageId}")
                }
                ApiFailureSyncErrorMessage(
                    title = finalTitle,
                    url = failure.decodedUrl,
                    response = failure.message
                )
            }
        }
}
