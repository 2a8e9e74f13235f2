/*
 * Builds the same alert dialog as AlertDialogFragment from argument keys the caller must set, but
 * takes its AlertDialogCallback through setOnCallBackListener instead of casting the host.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;

public class AlertDialogFragmentNew extends DialogFragment {

    private AlertDialogCallback mCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is null unless the caller set a Bundle, and the reads below would then
        // throw; missing individual keys fall back to the default strings and a shown cancel
        // button.
        Bundle args = getArguments();
        CharSequence message = args.getCharSequence("alert_fragment_message_key");
        boolean showCancel = true;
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
                        // The listener is a plain field, not saved in the arguments, so after the
                        // fragment is recreated it is null and the buttons only dismiss.
                        if (mCallback != null) {
                            mCallback.onAlertDialogOk();
                        }
                    }
                });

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

    /**
     * Must be called on each instance that should report clicks; the field is read at click time,
     * so it can be set any time before a button is pressed.
     */
    public void setOnCallBackListener(AlertDialogCallback callback) {
        mCallback = callback;
    }

}
