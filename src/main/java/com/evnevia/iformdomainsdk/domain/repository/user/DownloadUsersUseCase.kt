/*
 * Fetches users through the online repository, built on the same token-aware SingleApiCall base as
 * the other single-call use cases. execute forwards the params to the inherited tokenAndApiCall,
 * and the apiCall override makes the request. Unlike the assignment removal case, the params are
 * passed on unchanged.
 */
package com.evnevia.iformdomainsdk.domain.repository.user

import com.evnevia.iformdomainsdk.domain.UserParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class DownloadUsersUseCase(
    private val userOnlineRepository: UserOnlineRepository,
    accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<UserParams, List<User>>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<UserParams, List<User>> {

    override suspend fun apiCall(params: UserParams): ApiResponse<List<User>> {
        return userOnlineRepository.get(params)
    }

    /**
     * The returned users are not stored here; SaveUsersUseCase takes a List of User for that.
     */
    override suspend fun execute(params: UserParams): LocalResponse<List<User>> {
        return tokenAndApiCall(params)
    }



}
