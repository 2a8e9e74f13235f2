/*
 * Sends a logout request for the current user through an online repository, built on
 * SingleApiCall. The access-token use case and its params go only to the base class. execute hands
 * the params to the inherited tokenAndApiCall, and apiCall is the step that stamps the user id and
 * calls the repository.
 */
package com.evnevia.iformdomainsdk.domain.repository.userlogout

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.BaseParams
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class UserLogoutUseCase(
    private val logoutRepository: UserLogoutOnlineRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<LogoutParams, JsonObject>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<LogoutParams, JsonObject> {

    override suspend fun apiCall(params: LogoutParams): ApiResponse<JsonObject> {
        // Replaces any userId the caller set with userInfo.id from the base class, so the request
        // names the user the base class holds; the params object is changed in place.
        params.userId = userInfo.id
        return logoutRepository.update(params)
    }

    override suspend fun execute(params: LogoutParams): LocalResponse<JsonObject> {
        return tokenAndApiCall(params)
    }

}
