/*
 * Singleton ConnectivityManager callback that stores in network the Network passed to its most
 * recent callback, whether that network came up, changed, is being lost or was lost.
 */
package com.evnevia.iformdomainsdk.data.retrofit

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

object NetworkCallback : ConnectivityManager.NetworkCallback() {

    /**
     * Null until a callback has fired, and every override below replaces it.
     */
    var network: Network? = null

    override fun onAvailable(network: Network) {
        this.network = network
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        this.network = network
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        this.network = network
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        this.network = network
    }

    override fun onLost(network: Network) {
        this.network = network
    }

}
