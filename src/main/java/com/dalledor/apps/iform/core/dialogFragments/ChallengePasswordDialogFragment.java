/*
 * Asks the signed-in user to re-enter their password in a full-screen dialog, with the stored
 * username shown read-only. The password is tested with EMApplication.testDatabasePassword;
 * success reports onDialogClosed(false, password) to the host, and the switch-user button reports
 * onDialogClosed(true, ""). A failure shows an error, and when isAppEs() holds it also closes the
 * database and advances a persisted attempt counter that wipes the database and media files on the
 * tenth failure. The host must implement IdleTimeoutCallback.
 */
package com.dalledor.apps.iform.core.dialogFragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.interfaces.IdleTimeoutCallback;

import java.io.File;

public class ChallengePasswordDialogFragment extends DialogFragment {

    private IdleTimeoutCallback mCallback;

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement IdleTimeoutCallback.
        mCallback = (IdleTimeoutCallback) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customLayout = LayoutInflater.from(getContext()).inflate(R.layout.fragment_challenge_pass, null);
        final EditText username = (EditText) customLayout.findViewById(R.id.username);
        final EditText password = (EditText) customLayout.findViewById(R.id.password);
        Button signInBtn = (Button) customLayout.findViewById(R.id.btn_sign_in);
        Button switchUserBtn = (Button) customLayout.findViewById(R.id.btn_switch_user);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The username comes from default shared preferences and cannot be edited, so only the
        // password is entered here.
        username.setText(sharedPreferences.getString("username", ""));
        username.setEnabled(false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog has no builder buttons; sign-in and switch-user are buttons inside the
        // inflated layout.
        builder.setView(customLayout);

        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty password is rejected before any database test and does not count as an
                // attempt.
                if (password.getText().toString().equals("")) {
                    String msg = getString(R.string.reenter_password);
                    Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                    // Toasts are centred and lifted 50 pixels above the centre.
                    toast.setGravity(Gravity.CENTER, 0, -50);
                    toast.show();
                } else {
                    try {
                        EMApplication.testDatabasePassword(password.getText().toString());
                        // The callback call is inside the same try, so an exception it throws is
                        // handled as a failed password.
                        mCallback.onDialogClosed(false, password.getText().toString());
                    } catch (Exception e) {
                        // Failed attempts are counted and acted on only when isAppEs() is true;
                        // otherwise a wrong password only shows the general error.
                        if (EMApplication.isAppEs()) {
                            EMApplication.getInstance().closeDatabase();
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                            //add fail attempt
                            final int invalidAttempts = sharedPreferences.getInt("invalid_attempts", 0) + 1;
                            final int remainingAttempts = 10 - invalidAttempts;
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            // Attempts 5 to 8 show the remaining count (10 - 5 = 5 left at the
                            // fifth), 9 shows the singular message with 1 left, and 10 wipes the
                            // data instead of storing the count.
                            switch (invalidAttempts) {
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    String msg = remainingAttempts + " " + getResources().getString(R.string.attempts_remaining);
                                    Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, -50);
                                    toast.show();
                                    editor.putInt("invalid_attempts", invalidAttempts);
                                    editor.apply();
                                    break;
                                case 9:
                                    msg = remainingAttempts + " " + getResources().getString(R.string.attempt_remaining);
                                    toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, -50);
                                    toast.show();
                                    editor.putInt("invalid_attempts", invalidAttempts);
                                    editor.apply();
                                    break;
                                case 10:
                                    DatabaseHelper.deleteDatabase();
                                    //clean media
                                    File mediaFolder = EMApplication.getMediaFolder();
                                    // The media folder's parent directory is what gets passed for
                                    // cleanup.
                                    DatabaseHelper.deleteMediaFilesForUser(mediaFolder.getParentFile());
                                    mCallback.onTenInvalidAttempts();
                                    break;
                                default:
                                    toast = Toast.makeText(getContext(), R.string.invalid_username_pass, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, -50);
                                    toast.show();
                                    editor.putInt("invalid_attempts", invalidAttempts);
                                    editor.apply();
                                    break;
                            }
                        } else {
                            Toast toast = Toast.makeText(getContext(), R.string.invalid_username_pass, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, -50);
                            toast.show();
                        }
                    }
                }
            }
        });

        switchUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching user passes an empty password and leaves the attempt counter
                // untouched.
                mCallback.onDialogClosed(true, "");
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Set after super.onStart() so the dialog's window is sized to match its parent in
            // both directions, filling the screen.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // androidx's onAttach(Context) also calls this overload when hosted by an activity, so the
        // cast runs again on the same host.
        mCallback = (IdleTimeoutCallback) activity;
    }

}
