package com.evnevia.iformdomainsdk.data.retrofit

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evnevia.iformdomainsdk.data.Iform

/**
 * Connected when the network last reported to [NetworkCallback] (or, before any report, the active
 * network) has internet capability.
 */
object NetworkStatusChecker : NetworkStatus {
    override val isConnected: Boolean
        get() {
            val manager = Iform.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val network = NetworkCallback.network ?: manager.activeNetwork ?: return false
            return manager.getNetworkCapabilities(network)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }
}
