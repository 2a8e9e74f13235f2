/*
 * Returns an access token for a username and password. While the token cached in default shared
 * preferences is not expired, it returns that token; otherwise it requests a new one through
 * ApiCallsKt. Only a Success result is written back to the cache, so a failed request leaves any
 * stored token in place.
 */
package com.dalledor.apps.iform.core.repositories

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.dalledor.apps.apisdk.AccessToken
import com.dalledor.apps.apisdk.ApiCallsKt

class IformAccessTokenRepository(private val apiCallsKt: ApiCallsKt, private val context: Context) : BaseApiRepository(), AccessTokenRepository {

    private companion object {
        const val GRANT_TYPE = "password"
        const val API_KEY = "YOUR_API_KEY"
        const val API_SECRET = "YOUR_API_SECRET"
    }

    private fun saveToken(accessToken: AccessToken, pref: SharedPreferences) {
        // The receive time is set before serializing so that the stored JSON includes it.
        accessToken.timeReceived = System.currentTimeMillis()

        pref.edit().putString("access_token", Gson().toJson(accessToken)).apply()
    }

    override suspend fun getAccessToken(
        username: String,
        password: String
    ): ApiResponse<AccessToken> {

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val strTokenJson = pref.getString("access_token", null)

        // Reuse the cached token while it is still valid
        if (strTokenJson != null) {
            val token = Gson().fromJson(strTokenJson, AccessToken::class.java)

            if (!token.isExpired(System.currentTimeMillis())) {
                return ApiResponse.Success(token)
            }
        }

        // Reached when no token is cached or the cached one is expired; the username is trimmed
        // but the password is sent as given.
        val response = apiCallsKt.getAccessToken(
            GRANT_TYPE, API_KEY, API_SECRET,
            username.trim(), password
        )

        val handledResponse: ApiResponse<AccessToken> = handleApiResponse<AccessToken>(response)

        if (handledResponse is ApiResponse.Success<AccessToken>) {
            saveToken(handledResponse.data as AccessToken, pref)
        }

        return handledResponse
    }
}
