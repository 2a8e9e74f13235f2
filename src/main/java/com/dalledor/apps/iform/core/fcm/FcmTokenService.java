/*
 * Background worker that forwards a messaging token, passed as the fcm_token extra, to the server
 * over XML-RPC. IntentService handles each start on a worker thread, one at a time; a failed send
 * is only logged.
 */
package com.dalledor.apps.iform.core.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dalledor.apps.iform.core.server.ServerProxy;

import org.xmlrpc.android.XMLRPCException;

public class FcmTokenService extends IntentService {


    public FcmTokenService() {
        super("FcmTokenService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        // Get token from intent
        if (workIntent != null) {
            String token = workIntent.getStringExtra("fcm_token");
            ServerProxy proxy = ServerProxy.getInstance();

            try {
                proxy.sendFcmTokenToServer(token);
            } catch (XMLRPCException e) {
                Log.e("FcmTokenService", e.getMessage(), e);
            }
        }
    }
}
