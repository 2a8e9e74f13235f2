/*
 * Keeps one private cloud token as Gson JSON under a single key, in the same preferences file the
 * media connector cache uses. save always overwrites that entry. get returns it only when
 * requester, country and region all equal the caller's params, so a token for another region is a
 * miss rather than a second entry.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.privatecloud

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudToken
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudTokenLocalRepository

class PrivateCloudTokenSharedPrefsRepository(
    private val context: Context
) : PrivateCloudTokenLocalRepository {

    companion object {
        const val FILE_NAME = "preference_file_current_user"
        const val PRIVATE_CLOUD_TOKEN = "private_cloud_token"
    }

    private val sharedPrefs: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override suspend fun get(params: PrivateCloudParams): LocalResponse<PrivateCloudToken> {
        // The empty default stands for no stored token and skips parsing.
        val currentToken = sharedPrefs.getString(PRIVATE_CLOUD_TOKEN, "")
        currentToken?.let {
            if (it.isNotEmpty()) {
                val mediaToken = Gson().fromJson(it, PrivateCloudToken::class.java)
                // With the same requester, a token saved for country "DE" and region "west" but
                // requested with region "east" gives Failure.
                if (params.requester == mediaToken.requester &&
                    params.country == mediaToken.country &&
                    params.region == mediaToken.region
                ) {
                    return LocalResponse.Success(mediaToken)
                }
            }
        }
        return LocalResponse.Failure("No Stored Private Cloud Token")
    }

    override suspend fun save(token: PrivateCloudToken): LocalResponse<PrivateCloudToken> {
        // Replaces any earlier token, whatever its requester, country or region.
        sharedPrefs.edit()
            .putString(PRIVATE_CLOUD_TOKEN, Gson().toJson(token))
            .apply()
        return LocalResponse.Success(token)
    }
}
