/*
 * Receives Firebase Cloud Messaging tokens and data messages for the app. Each new token is handed
 * to ServerProxy, sent to the server by FcmTokenService and cached in the AppPreferences file,
 * where getToken_2 reads it back. Incoming data messages, when notifications are enabled, become a
 * system notification whose tap opens SplashActivity; if FormsActivity is active, a GcmAlertDialog
 * pop-up is also started with the message's alert text.
 */
package com.dalledor.apps.iform.core.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalledor.apps.iform.core.Constants;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.FormsActivity;
import com.dalledor.apps.iform.core.activities.SplashActivity;
import com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository.AndroidSharedPreferenceRepository;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.server.gcm.GcmAlertDialog;

public class IformFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * Returns the cached token, or an empty string when none is stored; in that case it also
     * starts an asynchronous fetch whose result is registered with ServerProxy and cached, so only
     * a later call returns it.
     */
    public static String getToken_2(Context context) {

        // Get token from shared prefs. If empty, get from Firebase library
        String result = getTokenFromSharedPrefs(context);

        if (result.equals("")) {

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // A failed fetch is only logged; the success listener does not fire,
                            // so nothing is cached.
                            if (!task.isSuccessful()) {

                                Log.w("FCMService", "getInstance failed", task.getException());

                            }
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String token) {

                            // Send to server
                            ServerProxy proxy = ServerProxy.getInstance();
                            proxy.setDeviceGcmRegistrationId(token);

                            // Write to shared prefs
                            writeTokenToSharedPrefs(context, token);
                        }
                    });
        }

        return result;
    }

    private static String getTokenFromSharedPrefs(Context context) {
        SharedPreferences sharedPreferences;
        sharedPreferences = context.getSharedPreferences("AppPreferences", MODE_PRIVATE);
        return sharedPreferences.getString(context.getResources().getString(R.string.key_messaging_token), "");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        NotificationHelper notificationHelper = new NotificationHelper(new AndroidSharedPreferenceRepository(this, Constants.PREFERENCE_FILE_DEFAULT), this);

        // Messages with an empty data map, or arriving while notifications are disabled in the
        // default preference file, are dropped without a notification.
        if (remoteMessage.getData().size() > 0 && notificationHelper.areEnabled()) {

            Intent restartIntent;
            // When FormsActivity is active the intent carries no message text, which is shown
            // instead by the GcmAlertDialog started in sendNotification; otherwise the alert text
            // rides along as the Notification extra for SplashActivity.
            if (FormsActivity.isActive()) {
                /* If app is currently running, navigate user to SplashActivity, clearing Backstack */
                restartIntent = new Intent(this, SplashActivity.class);
                restartIntent.setAction(Intent.ACTION_MAIN);
                restartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                /* If app is not running, launch it and send notification via intent. */
                restartIntent = new Intent(this, SplashActivity.class);
                restartIntent.putExtra("Notification", remoteMessage.getData().get("alert"));
                restartIntent.setAction(Intent.ACTION_MAIN);
                restartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            }

            sendNotification(restartIntent, remoteMessage.getData().get("alert"));
        }
    }

    private void sendNotification(Intent intent, String messageBody) {

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras with each message; FLAG_ONE_SHOT lets it fire once, and FLAG_IMMUTABLE is
        // required on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "assigned_record_notification_channel")
                        .setContentTitle(getString(R.string.notice))
                        .setSmallIcon(R.drawable.icon)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setContentIntent(pendingIntent);

        // If the user is currently using an app activity, there will be a pop-up
        // notification.  If the activity is not running, or the phone is locked, a
        // standard notification will appear.
        if (FormsActivity.isActive()) {
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
            Intent alertMessageIntent = new Intent(this, GcmAlertDialog.class);
            alertMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alertMessageIntent.putExtra("alert", messageBody);
            startActivity(alertMessageIntent);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // For Android O (API level 26) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.new_assigned_record_channel_name);
            String channelDescription = getString(R.string.new_assigned_record_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id must match the channel id given to the builder, or the notification is not
            // shown on API 26 and later.
            NotificationChannel channel = new NotificationChannel("assigned_record_notification_channel", channelName, importance);
            channel.setDescription(channelDescription);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new message replaces the previous notification rather than
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onNewToken(@NonNull String token) {

            super.onNewToken(token);
            // The token reaches the server two ways: it is set on the ServerProxy singleton here,
            // and FcmTokenService sends it over XML-RPC on its own thread.
            ServerProxy proxy = ServerProxy.getInstance();
            proxy.setDeviceGcmRegistrationId(token);
            startService(new Intent(this, FcmTokenService.class).putExtra("fcm_token", token));

            // Write token to shared prefs
            writeTokenToSharedPrefs(this, token);
    }

    private static void writeTokenToSharedPrefs(Context context, String token) {

        Resources resources = context.getResources();
        SharedPreferences sharedPreferences = context.getSharedPreferences("AppPreferences", MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the in-memory value is visible to
        // getTokenFromSharedPrefs at once.
        sharedPreferences.edit().putString(resources.getString(R.string.key_messaging_token), token).apply();
    }
}
