/*
 * Keeps the SDK's shared state and wires it up at startup. init stores the Application, registers
 * NetworkCallback for internet-capable networks, gives NetworkStatusChecker to RetrofitClient and
 * adds HeartbeatServiceController as a process lifecycle observer. start and stop only hand off to
 * HeartbeatServiceController. init must run first, because stored locations read the application
 * through requireNotNull.
 */
package com.evnevia.heartbeatsdk

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ProcessLifecycleOwner

object Heartbeat {

    const val PERMISSION_REQUEST_CODE = 22746

    /**
     * Stays null until init runs, and only init can set it because the setter is private.
     */
    var application: Application? = null
        private set

    /**
     * Used as the requireNotNull message when application is still null.
     */
    const val SDK_NOT_INITIALIZED = "SDK not initialized. You must call Heartbeat.init(context) before using the SDK"

    fun init(
        application: Application
    ) {
        this.application = application

        //setup connection listener
        val connectivityManager = application.getSystemService(
            Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val builder = NetworkRequest.Builder()
        connectivityManager.registerNetworkCallback(
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), NetworkCallback)

        RetrofitClient.setNetworkStatus(NetworkStatusChecker)
        ProcessLifecycleOwner.get().lifecycle.addObserver(HeartbeatServiceController)
    }

    fun start(
        activity: AppCompatActivity,
        config: HeartbeatConfig
    ) {
        HeartbeatServiceController.startTracking(activity, config)
    }


    fun stop() {
        HeartbeatServiceController.stopTracking()
    }

}
