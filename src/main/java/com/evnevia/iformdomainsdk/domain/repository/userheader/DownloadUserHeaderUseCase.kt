/*
 * Downloads the user header for the current user through UserHeaderOnlineRepository. apiCall fills
 * in the user id and asks the repository for the header. execute hands the whole request to
 * tokenAndApiCall, which it inherits from SingleApiCall, and that base class is given the
 * access-token use case and its params when this object is built.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import com.evnevia.iformdomainsdk.domain.UserHeaderParams
import com.evnevia.iformdomainsdk.domain.apicalls.SingleApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class DownloadUserHeaderUseCase(
    private val userHeaderOnlineRepository: UserHeaderOnlineRepository,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
) : SingleApiCall<UserHeaderParams, UserHeader>(accessTokenUseCase, accessTokenParams),
    ApiUseCase<UserHeaderParams, UserHeader> {

    /**
     * userInfo is not declared in this class, so it is inherited from SingleApiCall.
     */
    override suspend fun apiCall(params: UserHeaderParams): ApiResponse<UserHeader> {
        // Get the userId from the UserInfo
        params.userId = userInfo.id
        // The caller's params object is changed in place, so any userId it already held is
        // overwritten before the request is sent.
        return userHeaderOnlineRepository.get(params)
    }

    override suspend fun execute(params: UserHeaderParams): LocalResponse<UserHeader> {
        return tokenAndApiCall(params)
    }
}
