/*
 * Provides subclasses with an access-token use case and its fixed parameters, so a token can be
 * fetched through tokenCall before each API request. It also holds the user info that a subclass
 * stores after a successful token fetch.
 */
package com.evnevia.iformdomainsdk.domain.apicalls

import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.UserInfo

abstract class BaseApiCall(
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    protected val accessTokenParams: AccessTokenParams
) {
    private val accessTokenUseCase = accessTokenUseCase as ApiUseCase<AccessTokenParams, StoredAccessToken>
    /**
     * PagingApiCall assigns this after each successful token call, so reading it before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var userInfo: UserInfo

    suspend fun tokenCall(params: AccessTokenParams): LocalResponse<StoredAccessToken> =
        accessTokenUseCase.execute(params)
}
