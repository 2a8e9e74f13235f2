/*
 * Asks for the previous password and reports the result to the host's OldPasswordCallback. The
 * dialog's buttons come from its own layout rather than the builder. Submit passes the entered
 * text, Delete database asks the host to delete its database, and Cancel only closes the dialog.
 * Each button dismisses before calling back.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.OldPasswordCallback;

public class OldPasswordDialogFragment extends DialogFragment {

    /**
     * Assigned by both onAttach overloads; a host without OldPasswordCallback throws
     * ClassCastException when attached.
     */
    private OldPasswordCallback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (OldPasswordCallback)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView =  inflater.inflate(R.layout.fragment_old_password_dialog,null);

        final EditText oldPassword = (EditText) rootView.findViewById(R.id.old_password);
        final Button submit = (Button)rootView.findViewById(R.id.submit);
        final Button cancel = (Button)rootView.findViewById(R.id.cancel);
        final Button deleteDb = (Button)rootView.findViewById(R.id.delete_db);


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // An empty field sends an empty string rather than null, since the text is
                // converted with toString().
                mCallback.onOldPasswordEntered(oldPassword.getText().toString());
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        deleteDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mCallback.onDeleteDatabase();
            }
        });


        // No builder buttons are set, so the three layout buttons are the only actions besides
        // cancelling the dialog.
        builder.setView(rootView);
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (OldPasswordCallback)context;
    }
}
