/*
 * Online record contract: the inherited Update sends RecordUploadParams and the inherited Get
 * fetches by GetRecordParams, both answering with Gson ApiResponse payloads.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.GetRecordParams
import com.evnevia.iformdomainsdk.domain.RecordUploadParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.Update

interface RecordOnlineRepository : Update<RecordUploadParams, ApiResponse<List<JsonObject>>>, Get<GetRecordParams, ApiResponse<JsonObject>> {
    /**
     * Uses the same RecordUploadParams as the inherited update and likewise answers with a list of
     * JsonObject, so both paths share one reply shape.
     */
    suspend fun create(recordUploadParams: RecordUploadParams): ApiResponse<List<JsonObject>>
}
