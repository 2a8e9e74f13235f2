/*
 * Sends a record to post-processing through the online repository and returns the resulting
 * JsonObject. The class is built on the SingleApiCall base, which receives the access-token use
 * case and its params at construction. execute hands the params to the inherited tokenAndApiCall,
 * and apiCall is the override that reaches the repository.
 */
package com.evnevia.iformdomainsdk.domain.repository.postprocessing

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.PostProcessingParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class PostProcessRecordUseCase(
    private val postProcessingOnlineRepository: PostProcessingOnlineRepository,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<PostProcessingParams, JsonObject>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<PostProcessingParams, JsonObject> {
    /**
     * Returns the repository's ApiResponse as it is, with no mapping or error handling in this
     * class.
     */
    override suspend fun apiCall(params: PostProcessingParams): ApiResponse<JsonObject> {
        return postProcessingOnlineRepository.sendRecordToPostProcessing(params)
    }

    /**
     * Callers get a LocalResponse rather than the raw ApiResponse. The inherited tokenAndApiCall
     * produces that LocalResponse, not this method.
     */
    override suspend fun execute(params: PostProcessingParams): LocalResponse<JsonObject> {
        return tokenAndApiCall(params)
    }
}
