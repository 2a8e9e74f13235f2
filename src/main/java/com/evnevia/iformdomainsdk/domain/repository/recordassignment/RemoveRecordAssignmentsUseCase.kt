/*
 * Deletes record assignments through the online repository, built on the token-aware SingleApiCall
 * base. execute forwards the params to the inherited tokenAndApiCall. The apiCall override stamps
 * the user id onto the params and then sends the delete request.
 */
package com.evnevia.iformdomainsdk.domain.repository.recordassignment

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.RecordAssignmentParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class RemoveRecordAssignmentsUseCase(
    private val recordAssignmentOnlineRepository: RecordAssignmentOnlineRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<RecordAssignmentParams, List<JsonObject>>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<RecordAssignmentParams, List<JsonObject>> {

    override suspend fun apiCall(params: RecordAssignmentParams): ApiResponse<List<JsonObject>> {
        // This changes the caller's own params object. userId is overwritten with userInfo.id, so
        // any value the caller set is replaced, and the new value stays visible to the caller
        // afterwards.
        params.userId = userInfo.id
        return recordAssignmentOnlineRepository.delete(params)
    }

    /**
     * Callers get a LocalResponse, not the ApiResponse that apiCall returns, because the result
     * passes through tokenAndApiCall.
     */
    override suspend fun execute(params: RecordAssignmentParams): LocalResponse<List<JsonObject>> {
        return tokenAndApiCall(params)
    }


}
