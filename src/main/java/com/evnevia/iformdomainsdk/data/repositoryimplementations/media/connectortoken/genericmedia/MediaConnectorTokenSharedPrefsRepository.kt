/*
 * Caches media connector tokens in the "preference_file_current_user" preferences as Gson JSON,
 * one entry per location. save writes under a key built from the token's location, and get reads
 * the key built from params.location. A hit needs the same location and a stored requester equal
 * to the caller's.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media.connectortoken.genericmedia

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaConnectorTokenLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaToken

class MediaConnectorTokenSharedPrefsRepository(
    private val context: Context
) : MediaConnectorTokenLocalRepository {

    companion object {
        const val FILE_NAME = "preference_file_current_user"
        const val MEDIA_CONNECTOR_TOKEN_AT_LOCATION = "media_connector_token"
    }

    private val sharedPrefs: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override suspend fun get(params: MediaConnectorParams): LocalResponse<MediaToken> {
        // The key is prefix, underscore, location: location "north" reads
        // "media_connector_token_north". The empty default marks a missing entry.
        val currentToken = sharedPrefs.getString("${MEDIA_CONNECTOR_TOKEN_AT_LOCATION}_${params.location}", "")
        currentToken?.let {
            if (it.isNotEmpty()) {
                val mediaToken = Gson().fromJson(it, MediaToken::class.java)
                // A token saved at this location for another requester is not returned, and get
                // falls through to Failure.
                if (params.requester == mediaToken.requester) {
                    return LocalResponse.Success(mediaToken)
                }
            }
        }
        return LocalResponse.Failure("No Stored Media Connector Token for Location ${params.location}")
    }

    override suspend fun save(token: MediaToken): LocalResponse<MediaToken> {
        // apply() updates the in-memory preferences at once, so a following get sees the new
        // token. A later save for the same location replaces it.
        sharedPrefs.edit()
            .putString("${MEDIA_CONNECTOR_TOKEN_AT_LOCATION}_${token.location}", Gson().toJson(token))
            .apply()
        return LocalResponse.Success(token)
    }
}
