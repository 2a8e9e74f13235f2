package com.dalledor.apps.apisdk;

/**
 * Reports whether the device currently has a network connection.
 */
public interface NetworkStatus {
    boolean isConnected();
}
