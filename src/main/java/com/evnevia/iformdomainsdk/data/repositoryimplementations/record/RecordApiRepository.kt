/*
 * Passes record create, update and fetch requests to the remote endpoints, each wrapped in
 * safeCall so failures come back as an ApiResponse. Create and update send the single record body
 * as a one-element list and get a list of JSON objects back, while get returns one object.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.GetRecordParams
import com.evnevia.iformdomainsdk.domain.RecordUploadParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.record.RecordOnlineRepository

internal class RecordApiRepository(private val endpoints: ApiEndpoints) :
        BaseApiRepository(), RecordOnlineRepository {
    override suspend fun create(params: RecordUploadParams): ApiResponse<List<JsonObject>> {
        return safeCall {
            endpoints.createRecord(params.token!!, params.pageId, listOf(params.body))
        }
    }

    override suspend fun update(params: RecordUploadParams): ApiResponse<List<JsonObject>> {
        return safeCall {
            // The body must already carry a serverRecordId; !! throws when it is null, just as it
            // does for a null token.
            endpoints.updateRecord(
                    params.token!!,
                    params.pageId,
                    params.body.serverRecordId!!,
                    listOf(params.body)
            )
        }
    }

    override suspend fun get(params: GetRecordParams): ApiResponse<JsonObject> {
        return safeCall {
            endpoints.getRecord(params.token!!, params.pageId, params.recordId)
        }
    }
}
