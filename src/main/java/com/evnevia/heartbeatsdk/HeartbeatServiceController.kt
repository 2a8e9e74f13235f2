/*
 * Keeps one app-wide binding to HeartbeatService and moves that service between background and
 * foreground as the observed lifecycle pauses and resumes. startTracking checks the fine-location
 * permission, then binds with the config carried as an intent extra. The connection object stores
 * the bound service and sets tracking only once the binding is connected. stopTracking unbinds and
 * resets this state, and the pause and resume handlers act only while tracking is set.
 */
package com.evnevia.heartbeatsdk

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

object HeartbeatServiceController : LifecycleObserver, CoroutineScope {

    /**
     * Created on first use of coroutineContext; coroutines started from this scope run on the main
     * thread under this single job.
     */
    private val job: CompletableJob by lazy { Job() }
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private var heartbeatService: HeartbeatService? = null
    /**
     * Becomes true only in onServiceConnected, not when bindService is called, so it stays false
     * until the system delivers the binder.
     */
    private var tracking = false
    private var bound = false
    private var config: HeartbeatConfig? = null

    fun startTracking(activity: AppCompatActivity, config : HeartbeatConfig) {
        // Without the permission this only asks for it and binds nothing, so the caller has to
        // call startTracking again once it is granted.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                22746
            )
        } else {
            when {
                tracking -> {
                    // Configs are compared with equals, so calling again with an equal config
                    // while tracking keeps the current binding untouched.
                    if (this.config != config) {
                        stopTracking()

                        // The new config is stored even when it is disabled, but then no binding
                        // is made and tracking stays false.
                        this.config = config

                        if (config.enabled) {
                            bound = Heartbeat.application?.bindService(
                                createServiceIntent(Heartbeat.application!!, config),
                                serviceConnection,
                                Context.BIND_AUTO_CREATE
                            ) == true
                        }
                    }
                }
                !tracking -> {
                    if (config.enabled) {
                        this.config = config
                        bound = Heartbeat.application?.bindService(
                            createServiceIntent(Heartbeat.application!!, config),
                            serviceConnection,
                            Context.BIND_AUTO_CREATE
                        ) == true
                    }
                }
            }
        }
    }

    fun stopTracking() {
        if (tracking || bound) {
            Heartbeat.application?.unbindService(serviceConnection)
            this.config = null
            tracking = false
            bound = false
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun startForegroundService() {
        if (tracking) {
            heartbeatService?.startInForeground()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun stopForegroundService() {
        if (tracking) {
            heartbeatService?.cancelForeground()
        }
    }

    private fun createServiceIntent(context: Context, config: HeartbeatConfig): Intent = Intent(context, HeartbeatService::class.java).apply {
        putExtra("extra_heartbeat_config", config)
    }

    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName?, boundService: IBinder?) {
            if (boundService != null) {
                // The cast assumes the binder is HeartbeatService's LocalBinder from this process;
                // any other binder type throws ClassCastException.
                val binder = boundService as HeartbeatService.LocalBinder
                heartbeatService = binder.getService()
                tracking = true
            }
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            // Tracking stays true here, so later pause and resume events reach only the null-safe
            // calls and do nothing.
            this@HeartbeatServiceController.heartbeatService = null
        }
    }
}
