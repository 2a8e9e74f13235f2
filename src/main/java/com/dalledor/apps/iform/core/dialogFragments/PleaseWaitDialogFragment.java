/*
 * Shows a wait dialog with an optional title and message. getInstance stores only non-null values
 * and onCreateDialog checks for each key. An omitted title therefore falls back to the refreshing
 * string, and an omitted message leaves the layout's default text.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;

public class PleaseWaitDialogFragment extends DialogFragment {

    /**
     * Either argument may be null; a null one is simply not stored, so getInstance(null, "Saving")
     * keeps the default title.
     */
    public static PleaseWaitDialogFragment getInstance(String title, String message) {
        PleaseWaitDialogFragment dialog = new PleaseWaitDialogFragment();
        Bundle args = new Bundle();
        if(title != null) {
            args.putString("title_extra", title);
        }
        if(message != null) {
            args.putString("message_extra", message);
        }
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.fragment_dialog_please_wait, null);
        TextView tv = (TextView)rootView.findViewById(R.id.message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(rootView);

        Bundle args = getArguments();
        // args is null when the fragment is created without getInstance, so both checks guard
        // against that.
        if (args != null && args.containsKey("title_extra")) {
            builder.setTitle(args.getString("title_extra"));
        } else {
            builder.setTitle(R.string.refreshing);
        }

        if (args != null && args.containsKey("message_extra")) {
            tv.setText(args.getString("message_extra"));
        }

        return builder.create();
    }
}
