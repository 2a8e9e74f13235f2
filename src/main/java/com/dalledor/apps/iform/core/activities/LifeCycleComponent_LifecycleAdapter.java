/*
 * Forwards an owner's lifecycle events to a LifeCycleComponent by calling its create, start or
 * stop method for the matching event.
 */
package com.dalledor.apps.iform.core.activities;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class LifeCycleComponent_LifecycleAdapter implements GeneratedAdapter {

    final LifeCycleComponent mReceiver;

    LifeCycleComponent_LifecycleAdapter(LifeCycleComponent receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Calls for the catch-all pass are ignored. When a logger is given, approveCall lets it
        // refuse a method that has already run for this event, so each method runs only once.
        if (onAny) {
            return;
        }
        // Only the ON_CREATE, ON_START and ON_STOP events reach the receiver. All other events are ignored.
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("create", 1)) {
                mReceiver.create();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("start", 1)) {
                mReceiver.start();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("stop", 1)) {
                mReceiver.stop();
            }
            return;
        }
    }
}
