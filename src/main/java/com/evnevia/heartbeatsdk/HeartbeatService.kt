/*
 * Bound Android service that, when bound with an enabled HeartbeatConfig, subscribes to fused
 * location updates. It converts each fix with that config and passes it to a post-location use
 * case on an IO coroutine. onCreate registers the notification channel on API 26+, and the
 * foreground notification from getNotification relies on it. The bound client switches foreground
 * state through startInForeground and cancelForeground, and reaches the instance through
 * LocalBinder. The subscription made in onBind is removed in onDestroy through the stored
 * callback.
 */
package com.evnevia.heartbeatsdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HeartbeatService : Service() {

    private val binder: LocalBinder by lazy { LocalBinder() }
    private val locationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(
            this
        )
    }
    /**
     * Assigned only in initLocationUpdates, so it stays uninitialized when the config is missing
     * or disabled.
     */
    private lateinit var locationRequest: LocationRequest
    /**
     * Null until updates are requested. onDestroy checks it so that it unsubscribes only after a
     * subscription was made.
     */
    private var locationCallback: LocationCallback? = null

    override fun onBind(intent: Intent?): IBinder {
        // A missing extra or a disabled config still returns the binder, but no location updates
        // are requested.
        val config: HeartbeatConfig? = intent?.getParcelableExtra(EXTRA_HEARTBEAT_CONFIG)
        if (config != null && config.enabled) {
            initLocationUpdates(config)
        }
        return binder
    }

    override fun onCreate() {
        val notificationManager = NotificationManagerCompat.from(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = getString(R.string.heartbeat_notification_channel_name)
            val channel = NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback)
        }
    }

    fun startInForeground() {
        startForeground(NOTIFICATION_ID, getNotification())
    }

    fun cancelForeground() {
        // Passing true also removes the ongoing notification.
        stopForeground(true)
    }

    private fun getNotification(): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_location_on_white_24dp)
            setContentTitle(getString(R.string.heartbeat_notification_title))
            setOngoing(true)
            // This priority only takes effect below API 26; from API 26 the channel's
            // IMPORTANCE_DEFAULT governs.
            priority = NotificationCompat.PRIORITY_HIGH
            setWhen(System.currentTimeMillis())
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID)
        }
        return builder.build()
    }

    @Suppress("MissingPermission")
    private fun initLocationUpdates(config: HeartbeatConfig) {
        locationRequest = LocationRequest().apply {
            interval = config.updateIntervalMillis
            // Dividing by 1.1 lets fixes arrive slightly faster than the target interval. For
            // example, 60000 ms gives 54545 ms after truncation.
            fastestInterval = (config.updateIntervalMillis / 1.1).toLong()
            // A new fix is delivered only after the device moves at least 100 metres.
            smallestDisplacement = 100.0f
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        // One use case instance is shared by every callback of this subscription.
        val newLocationUseCase = UseCaseFactoryImp.createPostLocationUseCase(config)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                super.onLocationResult(result)
                // Null results are ignored.
                result?.let {
                    HeartbeatServiceController.launch(Dispatchers.IO) {
                        // Only the most recent fix in a batched result is converted and posted.
                        val location = it.lastLocation.toHeartbeatLocation(config)
                        newLocationUseCase.newLocationReceived(location)
                    }
                }
            }
        }
        // With a null Looper, callbacks are delivered on the calling thread's looper, which is the
        // main thread when called from onBind.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    inner class LocalBinder : Binder() {
        fun getService(): HeartbeatService = this@HeartbeatService
    }

    companion object {
        const val EXTRA_HEARTBEAT_CONFIG = "extra_heartbeat_config"
        const val CHANNEL_ID = "heartbeat_channel"
        /**
         * startForeground needs a non-zero id, and reusing the same id updates the same
         * notification.
         */
        const val NOTIFICATION_ID = 987665554
    }

}
