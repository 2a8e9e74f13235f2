/*
 * Remembers the network most recently reported by the system connectivity callbacks, in one shared
 * object.
 */
package com.evnevia.heartbeatsdk

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

object NetworkCallback : ConnectivityManager.NetworkCallback() {

    /**
     * Every callback, onLost included, overwrites this, so it holds the last network named by any
     * event and stays null until the first.
     */
    var network : Network? = null

    override fun onAvailable(network: Network) {
        this.network = network
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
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
