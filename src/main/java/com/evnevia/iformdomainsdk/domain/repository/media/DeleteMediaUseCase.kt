/*
 * Deletes media through the online media repository as a single API call, routed through
 * SingleApiCall with the access-token use case and params given to the constructor. The result is
 * a list of Gson JSON objects.
 */
package com.evnevia.iformdomainsdk.domain.repository.media

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.DeleteMediaParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaOnlineRepository

class DeleteMediaUseCase(
    private val mediaOnlineRepository: MediaOnlineRepository,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<DeleteMediaParams, List<JsonObject>>(accessTokenUseCase, accessTokenParams), ApiUseCase<DeleteMediaParams, List<JsonObject>> {

    override suspend fun apiCall(params: DeleteMediaParams): ApiResponse<List<JsonObject>> = mediaOnlineRepository.delete(params)

    /**
     * Unlike the lookup-record download, the response from tokenAndApiCall is returned as is, with
     * nothing added on failure.
     */
    override suspend fun execute(params: DeleteMediaParams): LocalResponse<List<JsonObject>> = super.tokenAndApiCall(params)

}
