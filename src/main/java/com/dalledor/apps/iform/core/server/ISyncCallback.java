/*
 * Callback that lets sync code report progress text and obtain the Android Context it runs
 * against.
 */
package com.dalledor.apps.iform.core.server;

import android.content.Context;

public interface ISyncCallback {
    public void updateSyncStatus(String status);
    public Context getContext();
}
