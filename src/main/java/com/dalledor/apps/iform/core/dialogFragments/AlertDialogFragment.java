/*
 * Shows a modal alert with a title, a message, a positive button and an optional negative button,
 * and reports which was pressed to the host, which must implement AlertDialogCallback. getInstance
 * packs the texts into the fragment arguments, and onCreateDialog reads them back, substituting
 * the app's OK, notice and cancel strings for any key that was not stored.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;

public class AlertDialogFragment extends DialogFragment {

    private AlertDialogCallback mCallback;

    public static AlertDialogFragment getInstance(String title, String message, String posButtonText, boolean showNegButton, String negButtonText) {

        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle(2);
        args.putString("alert_fragment_title_key", title);
        args.putCharSequence("alert_fragment_message_key", message);
        // Button texts are stored only when non-null so the dialog falls back to its own strings;
        // title and message are always stored, so a null title stays null rather than becoming the
        // default notice.
        if (posButtonText != null) {
            args.putString("pos_button_text_key", posButtonText);
        }
        args.putBoolean("show_cancel_button_key", showNegButton);
        if (negButtonText != null) {
            args.putString("neg_button_text_key", negButtonText);
        }
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement AlertDialogCallback.
        mCallback = (AlertDialogCallback) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        CharSequence message = args.getCharSequence("alert_fragment_message_key");
        boolean showCancel = true;
        // A missing key means the cancel button is shown.
        if (args.containsKey("show_cancel_button_key")) {
            showCancel = args.getBoolean("show_cancel_button_key");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String posButtonText = getString(R.string.ok);
        if (args.containsKey("pos_button_text_key")) {
            posButtonText = args.getString("pos_button_text_key");
        }

        String title = getString(R.string.notice);
        if (args.containsKey("alert_fragment_title_key")) {
            title = args.getString("alert_fragment_title_key");
        }

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(posButtonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        if (mCallback != null) {
                            mCallback.onAlertDialogOk();
                        }
                    }
                });

        // The negative button is added only when showCancel holds; without it the dialog offers
        // just the positive action.
        if (showCancel) {
            String negButtonText = getString(R.string.cancel_button);
            if (args.containsKey("neg_button_text_key")) {
                negButtonText = args.getString("neg_button_text_key");
            }
            builder.setNegativeButton(negButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                            if (mCallback != null) {
                                mCallback.onAlertDialogCancel();
                            }
                        }
                    });
        }

        return builder.create();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (AlertDialogCallback) activity;
    }

}
