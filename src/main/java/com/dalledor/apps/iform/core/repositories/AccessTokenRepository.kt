/*
 * Declares one suspending call that gets an access token from a username and password.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.apisdk.AccessToken

interface AccessTokenRepository {
    suspend fun getAccessToken(username: String, password: String): ApiResponse<AccessToken>
}
