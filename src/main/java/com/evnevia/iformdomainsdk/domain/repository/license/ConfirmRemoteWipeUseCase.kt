/*
 * Sends a remote wipe confirmation for the current user through the license repository, using the
 * token support inherited from SingleApiCall. execute hands the parameters to the inherited
 * tokenAndApiCall, and apiCall fills in the username before the repository call.
 */
package com.evnevia.iformdomainsdk.domain.repository.license

import com.google.gson.JsonArray
import com.evnevia.iformdomainsdk.domain.ConfirmRemoteWipeParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class ConfirmRemoteWipeUseCase(private val licenseOnlineRepository: LicenseOnlineRepository, accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>, accessTokenParams: AccessTokenParams) : SingleApiCall<ConfirmRemoteWipeParams, JsonArray>(accessTokenUseCase, accessTokenParams), ApiUseCase<ConfirmRemoteWipeParams, JsonArray> {
    override suspend fun apiCall(params: ConfirmRemoteWipeParams): ApiResponse<JsonArray> {
        // Overwrites the caller's username with the inherited user info, mutating the passed
        // params object in place.
        params.username = userInfo.username
        return licenseOnlineRepository.confirmRemoteWipe(params)
    }

    /**
     * The result comes wholly from tokenAndApiCall, given the same params object.
     */
    override suspend fun execute(params: ConfirmRemoteWipeParams): LocalResponse<JsonArray> {
        return tokenAndApiCall(params)
    }
}
