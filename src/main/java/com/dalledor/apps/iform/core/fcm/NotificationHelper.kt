/*
 * Reports whether the app may show notifications on the "assigned_record_notification_channel"
 * channel, combining that channel's importance with the system-wide switch that the user controls;
 * areEnabled only delegates to this private check.
 */
package com.dalledor.apps.iform.core.fcm

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository.SharedPreferenceRepository

class NotificationHelper(sharedPreferenceRepository: SharedPreferenceRepository, private val context: Context) {

    private fun enabledGlobally(): Boolean {
        val notificationManager = NotificationManagerCompat.from(context)
        val channel = notificationManager.getNotificationChannel("assigned_record_notification_channel")

        // Below API 26, or when the channel does not exist yet, importance falls back to
        // IMPORTANCE_MIN, which still passes the check below, so only the user switch decides.
        val importance = if (Build.VERSION.SDK_INT >= 26 && channel != null) {
            channel.importance
        } else {
            NotificationManagerCompat.IMPORTANCE_MIN
        }

        val userEnabled = notificationManager.areNotificationsEnabled()

        return importance > NotificationManagerCompat.IMPORTANCE_NONE && userEnabled
    }

    fun areEnabled(): Boolean {
        return enabledGlobally()
    }
}
