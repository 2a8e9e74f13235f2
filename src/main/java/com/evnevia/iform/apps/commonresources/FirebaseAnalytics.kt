/*
 * Sends events to Firebase Analytics, copying each map of integer values into a Bundle of int
 * extras under the same keys.
 */
package com.evnevia.iform.apps.commonresources

import android.content.Context
import android.os.Bundle

/**
 * Firebase Analytics Implementation
 */
object FirebaseAnalytics : Analytics {

    /**
     * Set by init; calling logEvent before init throws UninitializedPropertyAccessException.
     */
    private lateinit var analytics: com.google.firebase.analytics.FirebaseAnalytics

    fun init(context: Context) {
        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(context)
    }

    override fun logEvent(title: String, data: Map<String, Int>) {
        val states = Bundle(data.size)
        for ((key, value) in data) {
            states.putInt(key, value)
        }
        analytics.logEvent(title, states)
    }
}
