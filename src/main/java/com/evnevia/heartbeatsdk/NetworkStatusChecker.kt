package com.evnevia.heartbeatsdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Connected when the network last reported to NetworkCallback (or, before any report, the active
 * one) still has the internet capability.
 */
object NetworkStatusChecker : NetworkStatus {

    override fun isConnected(): Boolean {
        val manager = Heartbeat.application
            ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = NetworkCallback.network ?: manager.activeNetwork ?: return false
        return manager.getNetworkCapabilities(network)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
