package com.dalledor.apps.iform.core

import com.dalledor.apps.apisdk.NetworkStatus
import com.dalledor.apps.iform.core.util.Util

/**
 * The app's network status for the API client: the active network is connected.
 */
object NetworkStatusChecker : NetworkStatus {
    override fun isConnected(): Boolean = Util.isNetworkAvailable(EMApplication.getInstance())
}
