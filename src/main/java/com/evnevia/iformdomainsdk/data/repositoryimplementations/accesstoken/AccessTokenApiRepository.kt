/*
 * Fetches an access token online with the username and password from AccessTokenParams. It goes
 * through the shared safeCall path, so error statuses, empty bodies and thrown exceptions come
 * back as ApiResponse values instead of escaping.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.accesstoken

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenOnlineRepository
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.ApiAccessToken

class AccessTokenApiRepository(
    private val apiEndpoints: ApiEndpoints
): BaseApiRepository(),
    AccessTokenOnlineRepository {

    override suspend fun get(params: AccessTokenParams): ApiResponse<ApiAccessToken> {
        // The call is passed as a lambda so safeCall can catch anything it throws.
        return safeCall {
            // password grant with the app's client credentials
            apiEndpoints.getAccessToken(
                "password",
                "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET",
                userName = params.username,
                password = params.password
            )
        }
    }
}
