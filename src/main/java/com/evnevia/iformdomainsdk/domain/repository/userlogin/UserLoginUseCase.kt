/*
 * Sends the user login through SingleApiCall: execute passes params to the inherited
 * tokenAndApiCall, while apiCall fills in the user id, sets shared logger fields and calls the
 * online repository's update.
 */
package com.evnevia.iformdomainsdk.domain.repository.userlogin

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.ApiLoggerImpl
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

/**
 * Token use case and params go straight to SingleApiCall; only the repository is kept here.
 */
class UserLoginUseCase(
    private val loginOnlineRepository: UserLoginOnlineRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<LoginParams, JsonObject>(
    accessTokenUseCase,
    accessTokenParams
),
    ApiUseCase<LoginParams, JsonObject> {

    override suspend fun apiCall(params: LoginParams): ApiResponse<JsonObject> {
        // Replaces any caller-supplied userId with the inherited userInfo id.
        params.userId = userInfo.id
        // These logger fields are shared through the type name and keep these values until set
        // again.
        ApiLoggerImpl.userId = userInfo.id
        ApiLoggerImpl.appVersion = params.appVersion
        ApiLoggerImpl.systemVersion = params.systemVersion
        return loginOnlineRepository.update(params)
    }

    override suspend fun execute(params: LoginParams): LocalResponse<JsonObject> =
        tokenAndApiCall(params)
}
