/*
 * Stores each response's sync failures as a JSON SyncError list in private preferences, keyed by
 * the id's decimal string, and reads them back. setContext must run first, as prefs reads the
 * context lazily.
 */
package com.dalledor.apps.iform.core.server

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

object SyncErrorLogger {
    private lateinit var context: Context

    /**
     * Built on first access, so later setContext calls keep the first file.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("sync_log", Context.MODE_PRIVATE)
    }

    fun setContext(context: Context) {
        this.context = context
    }

    fun logErrors(map: Map<Long, List<LocalResponse.Failure>>) {
        val editor = prefs.edit()
        map.forEach { (responseId, failures) ->
            val errs = failures.map { SyncError(it.decodedUrl, it.message) }
            val json = Gson().toJson(errs)
            // Overwrites any earlier list for that id; one apply writes all entries
            // asynchronously.
            editor.putString(responseId.toString(), json)
        }
        editor.apply()
    }

    // empty all prefs
    fun clear() {
        prefs.edit().clear().apply()
    }

    // get all responses that have errors
    fun getAllIds(): List<Long> {
        val allEntries = prefs.all
        // Keys that do not parse as a Long are skipped.
        return allEntries.keys.mapNotNull { key ->
            key.toLongOrNull()
        }
    }

    // get errors list for a response
    fun getErrorsForId(responseId: Long): List<SyncError>? {
        // A missing entry yields null, not an empty list.
        val json = prefs.getString(responseId.toString(), null) ?: return null
        val type = object : TypeToken<List<SyncError>>() {}.type
        return Gson().fromJson(json, type)
    }
}
