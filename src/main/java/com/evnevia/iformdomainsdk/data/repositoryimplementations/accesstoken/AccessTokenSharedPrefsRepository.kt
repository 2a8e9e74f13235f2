/*
 * Keeps one access token for the current user as JSON in a private SharedPreferences file under a
 * fixed key. save overwrites it, get returns it only when its stored username matches the
 * requested one, and delete clears it.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.accesstoken

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class AccessTokenSharedPrefsRepository(
    context: Context
) : AccessTokenLocalRepository {

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override suspend fun delete(key: String) {
        sharedPrefs.edit().remove(IFORM_ACCESS_TOKEN).apply()
    }

    override suspend fun get(params: AccessTokenParams): LocalResponse<StoredAccessToken> {
        val storedToken = sharedPrefs.getString(IFORM_ACCESS_TOKEN, "")
        // A missing key reads as the empty default, so both an absent and an empty value report no
        // stored token.
        return if (storedToken?.isNotEmpty() == true) {
            val token = Gson().fromJson(storedToken, StoredAccessToken::class.java)
            val iformUsername = token.userInfo.username.toLowerCase()

            // Usernames are compared case-insensitively. A token saved for another user yields
            // Failure but stays in place.
            if (params.username.toLowerCase() == iformUsername) {
                LocalResponse.Success(token)
            } else {
                LocalResponse.Failure(message = "No Stored Access Token")
            }

        } else {
            LocalResponse.Failure(message = "No Stored Access Token")
        }
    }

    override suspend fun save(token: StoredAccessToken): LocalResponse<Boolean> {
        // apply writes in the background, so Success(true) is returned before the write reaches
        // disk.
        sharedPrefs.edit().putString(IFORM_ACCESS_TOKEN, Gson().toJson(token)).apply()
        return LocalResponse.Success(true)
    }

    companion object {
        const val IFORM_ACCESS_TOKEN = "iform_access_token"
        const val FILE_NAME = "preference_file_current_user"
    }

}
