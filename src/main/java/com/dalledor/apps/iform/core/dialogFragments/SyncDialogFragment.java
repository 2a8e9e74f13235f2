package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;

/**
 * Progress dialog shown while a sync, logout or upload runs; the running task updates its text
 * through setMessage. A host that implements CancelSyncCallback gets a cancel button.
 */
public class SyncDialogFragment extends DialogFragment {

    public interface CancelSyncCallback {
        void cancelSync();
    }

    private CancelSyncCallback mCallback;
    private TextView mMessage;
    private String mPendingMessage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = context instanceof CancelSyncCallback ? (CancelSyncCallback) context : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_dialog_please_wait, null);
        mMessage = (TextView) rootView.findViewById(R.id.message);
        if (mPendingMessage != null) {
            mMessage.setText(mPendingMessage);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(rootView);
        builder.setTitle(R.string.synchronize_popup_title);
        if (mCallback != null) {
            builder.setNegativeButton(R.string.cancel_button, null);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mCallback != null) {
            // Set here rather than on the builder, so the dialog stays up showing the cancel
            // message until the task ends and dismisses it.
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setOnClickListener(v -> mCallback.cancelSync());
        }
    }

    /**
     * Text set before the dialog is built is shown once it is.
     */
    public void setMessage(String message) {
        mPendingMessage = message;
        if (mMessage != null) {
            mMessage.setText(message);
        }
    }
}
