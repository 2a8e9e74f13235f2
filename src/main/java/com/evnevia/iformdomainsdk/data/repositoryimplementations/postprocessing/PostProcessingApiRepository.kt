/*
 * Sends one stored record to the server's post-processing endpoint for its page, wrapping the call
 * in safeCall so the outcome comes back as an ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.postprocessing

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.PostProcessingParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessingOnlineRepository

internal class PostProcessingApiRepository(private val endpoints: ApiEndpoints):
        BaseApiRepository(),
        PostProcessingOnlineRepository{

    override suspend fun sendRecordToPostProcessing(params: PostProcessingParams): ApiResponse<JsonObject> {
        return safeCall{
            // The body holds only the record's server id under "id", e.g. {"id":42}; the token
            // must be non-null, as !! throws on null.
            endpoints.postProcessRecord(params.token!!, params.pageId,
                    JsonObject().also {
                        it.addProperty("id",params.serverRecordId)
                    }
            )
        }
    }
}
