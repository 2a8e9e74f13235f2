/*
 * Reads and writes key/value settings in one private Android SharedPreferences file chosen when
 * the object is built. When a key is absent, reads return fixed defaults: false, 0 or an empty
 * string. Every write or removal opens its own editor and commits it asynchronously with apply().
 */
package com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository

import android.content.Context
import android.content.SharedPreferences

/**
 * Android-version of the preferences as an implementation of SharedPreferenceRepository
 */
class AndroidSharedPreferenceRepository(context: Context, file: String) : SharedPreferenceRepository {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(file, Context.MODE_PRIVATE)

    override fun getBoolean(key: String): Boolean = sharedPreferences.getBoolean(key, false)

    override fun getLong(key: String): Long = sharedPreferences.getLong(key, 0)

    /**
     * A missing key gives an empty string, not null.
     */
    override fun getString(key: String): String? = sharedPreferences.getString(key, "")

    override fun removePreference(key: String) = sharedPreferences.edit().remove(key).apply()

    /**
     * Picks the typed put method from the runtime type of value, so an Int is stored with putInt
     * and a Long with putLong. A type with no branch throws UnsupportedOperationException.
     */
    override fun savePreference(key: String, value: Any) {
        when (value) {
            is String -> sharedPreferences.edit().putString(key, value).apply()
            is Int -> sharedPreferences.edit().putInt(key, value).apply()
            is Boolean -> sharedPreferences.edit().putBoolean(key, value).apply()
            is Float -> sharedPreferences.edit().putFloat(key, value).apply()
            is Long -> sharedPreferences.edit().putLong(key, value).apply()
            is Set<*> -> {
                // A set is stored only if every element is a String, and an empty set passes this
                // check.
                if (value.all { it is String }) {
                    // The element check above makes this unchecked cast hold at runtime.
                    @Suppress("UNCHECKED_CAST")
                    sharedPreferences.edit().putStringSet(key, value as Set<String>).apply()
                } else {
                    throw UnsupportedOperationException("Cannot save ${value::class.java} to SharedPreferences")
                }
            }
            else -> throw UnsupportedOperationException("Cannot save ${value::class.java} to SharedPreferences")
        }
    }
}
