/*
 * Holds the application context for the SDK. On init it registers a network callback for networks
 * that have internet capability and gives the network status checker to the Retrofit client.
 */
package com.evnevia.iformdomainsdk.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import com.evnevia.iformdomainsdk.data.retrofit.NetworkCallback
import com.evnevia.iformdomainsdk.data.retrofit.NetworkStatusChecker
import com.evnevia.iformdomainsdk.data.retrofit.RetrofitClient

object Iform {

    /**
     * This stays null until init runs. The setter is private, so only init assigns it.
     */
    var context : Context? = null
        private set

    fun init(context: Context){
        this.context = context
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Only networks that offer internet capability are reported to NetworkCallback.
        connectivityManager.registerNetworkCallback(networkRequest, NetworkCallback)
        RetrofitClient.setNetworkStatus(NetworkStatusChecker)
    }

    const val SDK_NOT_INITIALIZED = "SDK not initialized. You must call Iform.init(context) before using the SDK"
}
