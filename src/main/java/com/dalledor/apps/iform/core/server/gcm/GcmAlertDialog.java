/*
 * Shows a notification message from the launching intent's "alert" extra as a titleless dialog,
 * tinted with the shared company colors. The back button and the done handler both clear the
 * application's mWasInBackground flag before closing.
 */
package com.dalledor.apps.iform.core.server.gcm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;

public class GcmAlertDialog extends Activity {
    @Override
    public void onBackPressed() {
        EMApplication.getInstance().mWasInBackground = false;

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature is requested before setContentView, because Android rejects feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not dismiss the dialog, so it closes only through back or done,
        // and both clear the flag.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.dialog_notification);


        TextView alert = (TextView) findViewById(R.id.dialog_notification_message);
        String message = getIntent().getStringExtra("alert");

        alert.setText(message);

        // If the company info or either view cannot be resolved, the exception is dropped and the
        // layout's default colors stay.
        try {
            findViewById(R.id.titlebar).setBackgroundColor(ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt());
            ((TextView) findViewById(R.id.dialog_title)).setTextColor(ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt());
        }
        catch (Exception ignored) {}
    }

    public void onDoneClick(View v) {
        EMApplication.getInstance().mWasInBackground = false;

        finish();
    }
}
