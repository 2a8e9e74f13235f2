/*
 * Creates a record on the server through the record online repository. execute delegates to
 * tokenAndApiCall, inherited from SingleApiCall, which is built with the access-token use case and
 * params passed to the constructor. The apiCall override forwards the upload params unchanged to
 * the repository's create call.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.upload

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.RecordUploadParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken
import com.evnevia.iformdomainsdk.domain.repository.record.RecordOnlineRepository

internal class CreateRecordUseCase(
    private val recordOnlineRepository: RecordOnlineRepository,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<RecordUploadParams, List<JsonObject>>(
    accessTokenUseCase,
    accessTokenParams
), ApiUseCase<RecordUploadParams, List<JsonObject>> {
    override suspend fun apiCall(param: RecordUploadParams): ApiResponse<List<JsonObject>> {
        return recordOnlineRepository.create(param)
    }

    /**
     * Returns a LocalResponse rather than the ApiResponse that apiCall yields, so any mapping
     * between the two happens in tokenAndApiCall.
     */
    override suspend fun execute(param: RecordUploadParams): LocalResponse<List<JsonObject>> =
        tokenAndApiCall(param)

}
