/*
 * Abstracts connectivity checks; NetworkStatusChecker answers from the system connectivity
 * service.
 */
package com.evnevia.iformdomainsdk.data.retrofit

interface NetworkStatus {
    val isConnected: Boolean
}
