/*
 * Represents an upload result as exactly one of two cases: a parsed JSON response body, or a list
 * of local failures.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.upload

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

sealed class UploadRecordResponse {
    data class Success(val jsonResponse: JsonObject) : UploadRecordResponse()
    data class Error(val errors: List<LocalResponse.Failure>) : UploadRecordResponse()
}
