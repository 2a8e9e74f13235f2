/*
 * A single suspending call sends post-processing parameters to an online service and delivers the
 * reply as an ApiResponse wrapping a Gson JsonObject.
 */
package com.evnevia.iformdomainsdk.domain.repository.postprocessing

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.PostProcessingParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse

interface PostProcessingOnlineRepository {
    suspend fun sendRecordToPostProcessing(postProcessingParams: PostProcessingParams): ApiResponse<JsonObject>
}
