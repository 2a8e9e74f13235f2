/*
 * Registers CallbackRegistration receivers with the application's LocalBroadcastManager and
 * removes them again.
 */
package uk.co.galnorio.thermalib;

import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Connects client callbacks to the library's local broadcasts.
 */
final class CallbackRegistry {
    /**
     * Must name every action that CallbackRegistration's switch handles; an action missing here
     * never reaches the receiver.
     */
    private static final String[] ACTIONS = {
            "dnew", "dupd", "dcnxchng", "dnot", "drdy", "dbat", "drssi", "drfrcmplt",
            "unxdscn", "dmsg", "cacheup", "remotesc", "dscncmplt",
    };

    private CallbackRegistry() {
    }

    static void register(Context context, CallbackRegistration registration) {
        // A new filter is built on each call, holding the prefixed form of each action.
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("uk.co.galnorio.thermalib." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(registration, filter);
    }

    /**
     * The token is an Object; anything other than a CallbackRegistration is ignored rather than
     * passed on.
     */
    static void deregister(Context context, Object token) {
        if (token instanceof CallbackRegistration) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver((CallbackRegistration) token);
        }
    }
}
