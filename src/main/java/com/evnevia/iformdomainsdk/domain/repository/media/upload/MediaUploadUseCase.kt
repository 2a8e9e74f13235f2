/*
 * Uploads media by passing MediaUploadParams to MediaOnlineRepository.update and returning its
 * JsonObject result. The access-token use case and its params go to the SingleApiCall base rather
 * than being stored here, so token handling is left to the inherited tokenAndApiCall that execute
 * calls.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.MediaUploadParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class MediaUploadUseCase(
    private val mediaOnlineRepository: MediaOnlineRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<MediaUploadParams, JsonObject>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<MediaUploadParams, JsonObject> {

    /**
     * Returns the repository's ApiResponse unchanged. Execute does not call this itself; it goes
     * through the inherited tokenAndApiCall.
     */
    override suspend fun apiCall(params: MediaUploadParams): ApiResponse<JsonObject> =
        mediaOnlineRepository.update(params)

    /**
     * Implements the ApiUseCase contract, yielding a LocalResponse rather than apiCall's
     * ApiResponse.
     */
    override suspend fun execute(params: MediaUploadParams): LocalResponse<JsonObject> =
        tokenAndApiCall(params)
}
