/*
 * Collects a reason and a password for a database upload and passes both to the host through
 * UploadDbDialogCallback. The dialog is built in onCreateDialog with an optional prefilled reason,
 * but its buttons only get their real handlers in onResume, once the AlertDialog's buttons exist.
 * Submitting from the positive button or the keyboard's Done action on the password field goes
 * through submit(), which keeps the dialog open until both fields are filled.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.interfaces.UploadDbDialogCallback;

/**
 * Displays a Dialog fragment that collects information required by the
 * Upload database functionality.
 */
public class UploadDbDialogFragment extends DialogFragment {

    /**
     * Set in both onAttach overloads; the cast fails if the host does not implement the callback.
     */
    private UploadDbDialogCallback mCallback;

    /**
     * Perform submission action. Submit the password data back
     * through the callback listener. Dismiss this dialog.
     * @param reason where the reason text is input box.
     * @param password where the password text is input box.
     */
    private void submit(EditText reason, EditText password) {
        // Empty text in either field shows a toast and leaves the dialog open; a value of only
        // spaces counts as filled.
        if (reason.getText().toString().isEmpty() || password.getText().toString().isEmpty()){
            Toast.makeText(getActivity(),
                    R.string.all_fields_required, Toast.LENGTH_LONG).show();
        } else {
            mCallback.onPasswordSubmit(reason.getText().toString(), password.getText().toString());
            dismiss();
        }
        // The keyboard is hidden on both branches, so it also closes after a rejected submit.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (UploadDbDialogCallback) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A reason passed in the arguments prefills the field; with no arguments bundle this call
        // throws.
        final String reason = getArguments().getString("extra_reason");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_upload_database,null,false);
        EditText reasonEditText = (EditText)view.findViewById(R.id.et_db_upload_reason);
        if (reason != null){
            reasonEditText.setText(reason);
        }
        // Turning off horizontal scrolling lets the reason wrap across up to four lines instead of
        // running on one.
        reasonEditText.setHorizontallyScrolling(false);
        reasonEditText.setMaxLines(4);
        builder.setView(view);
        builder.setTitle(getString(R.string.upload_db_title));
        // Null listeners here only create the buttons; their click handlers are replaced in
        // onResume.
        builder.setPositiveButton(R.string.submit_button, null);
        builder.setNegativeButton(R.string.cancel_button, null);
        return builder.create();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Centres the title only if the AppCompat title view is found.
        final TextView tv = (TextView)getDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        if(tv != null)
            tv.setGravity(Gravity.CENTER);

        final AlertDialog alertDialog = (AlertDialog)getDialog();

        final EditText reason = (EditText)alertDialog.findViewById(R.id.et_db_upload_reason);
        final EditText password = (EditText)alertDialog.findViewById(R.id.et_db_upload_password);
        Button submit = alertDialog.getButton(Dialog.BUTTON_POSITIVE);

        if (reason != null && password != null) {
            // Setting the listener on the button itself replaces AlertDialog's default handler,
            // which would dismiss the dialog on every click; this is what lets submit() keep it
            // open on empty input.
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submit(reason, password);
                }
            });

            Button cancel = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dismiss();
                }
            });

            // Done on the password keyboard submits the same way as the button; returning true
            // consumes the action, while other actions fall through to default handling.
            password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v,
                                              final int actionId,
                                              final KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit(reason, password);
                        return true;
                    }
                    return false;
                }
            });

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (UploadDbDialogCallback)activity;
    }
}
