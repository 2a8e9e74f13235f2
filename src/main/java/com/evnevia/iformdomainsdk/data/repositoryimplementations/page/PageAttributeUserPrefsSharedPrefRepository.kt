/*
 * Removes one saved attribute from a page's user preferences, kept as one JSON object per page id
 * in a private SharedPreferences file named packageName plus FILE_NAME.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.page

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.page.PageAttributeUserPrefsRepository

class PageAttributeUserPrefsSharedPrefRepository(context: Context, packageName: String) : PageAttributeUserPrefsRepository {

    companion object {
        const val FILE_NAME = ".preference_saved_page_attributes"
    }

    private val sharedPrefs = context.getSharedPreferences(packageName + FILE_NAME, Context.MODE_PRIVATE)

    /**
     * params.first is the page id used as the key, and params.second is the JSON member to drop.
     * Nothing is written when no data is stored or the member is absent. apply saves
     * asynchronously.
     */
    override suspend fun delete(params: Pair<Long, String>) {
        val userPrefStringData = sharedPrefs.getString(params.first.toString(), "")
        if (!userPrefStringData.isNullOrEmpty()) {
            val json = Gson().fromJson(userPrefStringData, JsonObject::class.java)
            if (json.has(params.second)) {
                json.remove(params.second)
                sharedPrefs.edit().putString(params.first.toString(), json.toString()).apply()
            }
        }
    }
}
