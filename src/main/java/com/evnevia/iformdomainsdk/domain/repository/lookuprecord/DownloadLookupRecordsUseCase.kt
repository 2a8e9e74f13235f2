/*
 * Fetches lookup records as a list of Gson JSON objects through the online lookup-record
 * repository. It makes a single API call through SingleApiCall, which gets the access-token use
 * case and params from the constructor. execute delegates to the inherited tokenAndApiCall, and
 * apiCall supplies the repository request behind it.
 */
package com.evnevia.iformdomainsdk.domain.repository.lookuprecord

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.LookupRecordParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class DownloadLookupRecordsUseCase(
    private val lookupRecordOnlineRepository: LookupRecordOnlineRepository,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<LookupRecordParams, List<JsonObject>>(accessTokenUseCase, accessTokenParams), ApiUseCase<LookupRecordParams, List<JsonObject>> {

    override suspend fun apiCall(params: LookupRecordParams): ApiResponse<List<JsonObject>> = lookupRecordOnlineRepository.get(params)

    override suspend fun execute(params: LookupRecordParams): LocalResponse<List<JsonObject>> {
        val response = super.tokenAndApiCall(params)
        // Only a failure is tagged with the request's pageId, so a failed lookup carries the page
        // it came from; a success passes through untouched.
        if (response is LocalResponse.Failure) response.pageId = params.pageId
        return response
    }

}
