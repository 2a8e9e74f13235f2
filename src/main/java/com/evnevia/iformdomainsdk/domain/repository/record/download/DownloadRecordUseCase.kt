/*
 * Downloads one record as a JsonObject through the online record repository. The class passes its
 * access token use case and params to SingleApiCall. It answers execute with that base class's
 * tokenAndApiCall, and supplies apiCall as the repository lookup.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.download

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.GetRecordParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken
import com.evnevia.iformdomainsdk.domain.repository.record.RecordOnlineRepository

class DownloadRecordUseCase(private val recordOnlineRepository: RecordOnlineRepository,
                            accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
                            accessTokenParams: AccessTokenParams)
    : SingleApiCall<GetRecordParams, JsonObject>(accessTokenUseCase, accessTokenParams),
        ApiUseCase<GetRecordParams, JsonObject> {

    /**
     * Returns the repository's ApiResponse unchanged; no status or body is checked here.
     */
    override suspend fun apiCall(params: GetRecordParams): ApiResponse<JsonObject> {
        val response = recordOnlineRepository.get(params)
        return response
    }

    /**
     * Callers get a LocalResponse built by tokenAndApiCall rather than the raw ApiResponse.
     */
    override suspend fun execute(params: GetRecordParams): LocalResponse<JsonObject> {
        return tokenAndApiCall(params)
    }
}
