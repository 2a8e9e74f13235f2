/*
 * Runs the sign-in screen. It reads the username, password and server name, sends a regular login
 * through the view model, and handles the reply in onCredentialsChecked when the observed login
 * event delivers it. Each accepted login writes the signed-in flag, username, server name and a
 * zeroed attempt counter to the default shared preferences, opens the database, starts
 * FormsActivity and finishes; offline or network-error replies fall back to a locally stored
 * password hash. Single sign on runs through SingleSignOnActivity under request code 4, the
 * free-trial screen reports back under code 32, and permission results under code 12 decide how
 * the device id is initialised. When opening the database fails after a server-approved login, an
 * old-password dialog lets the database be reopened with the previous password and rekeyed.
 */
package com.dalledor.apps.iform.core.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.ServerResponseHandler;
import com.dalledor.apps.iform.core.UserTimeoutHelper;
import com.dalledor.apps.iform.core.data.ZCLoginResponse;
import com.dalledor.apps.iform.core.database.DatabaseHelper;
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment;
import com.dalledor.apps.iform.core.dialogFragments.OldPasswordDialogFragment;
import com.dalledor.apps.iform.core.fcm.IformFirebaseMessagingService;
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback;
import com.dalledor.apps.iform.core.interfaces.OldPasswordCallback;
import com.dalledor.apps.iform.core.server.EncryptLoginPassword;
import com.dalledor.apps.iform.core.server.ServerProxy;
import com.dalledor.apps.iform.core.server.SingleSignOnActivity;
import com.dalledor.apps.iform.core.viewmodels.LoginViewModel;
import com.evnevia.iformdomainsdk.domain.LoginParams;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

/**
 * Implements the dialog callback interfaces; the methods marked as overrides further down
 * (onAlertDialogOk, onAlertDialogCancel, onDeleteDatabase, onOldPasswordEntered) are their
 * handlers.
 */
public class LoginActivity extends AppCompatActivity implements OldPasswordCallback, AlertDialogCallback {
    private ServerProxy mServerProxy;
    private TextInputEditText mUsername;
    private TextInputEditText mPassword;
    private TextInputEditText mServerName;
    private Button mSignIn;
    private Button mForgotUsername;
    private Button mSsoSignIn;
    private Context mContext;
    /**
     * Loaded from the "signedIn" preference in onCreate. When it is true and the build is not
     * flagged as ES, the activity forwards straight to FormsActivity without showing the form.
     */
    private boolean mIsSignedIn;
    /**
     * Read from "isFirstTime" with a default of false. Only when it is false, and the build is not
     * white-label, is the last server name restored into the field.
     */
    private boolean mIsFirstTime;
    /**
     * Resource flag for single sign on. In white-label builds it reveals the SSO button, and in
     * any build it decides whether -800 or -1000 replies open the SSO screen.
     */
    private boolean mIsSso;
    /**
     * Default shared preferences. signIn fetches them again before each regular login, and
     * onActivityResult and onCredentialsChecked write the sign-in state through them.
     */
    private SharedPreferences mSharedPrefs;
    private LinearLayout mLinearLayout;
    private boolean mIsWhiteLabel;
    /**
     * Counts logo taps in white-label mode. The server field appears only when the count reaches
     * exactly 15, and the count is not saved, so a recreated activity starts again from zero with
     * the field hidden.
     */
    private int mWhiteLabelIconClicks;
    private Button mFreeTrial;
    private TextInputLayout mServerNameLayout;
    /**
     * Created in onCreate. Its login event carries the server reply back to onCredentialsChecked.
     */
    private LoginViewModel mLoginViewModel;

    /**
     * Method will get user name data from login screen, analyze it and return.
     *
     * @return String value of the user's username
     */
    private String getUserName() {
        // Lowercasing depends on a build resource, so "Alice" is sent as "alice" only where
        // prefs_lowercase_username is true. The password is passed exactly as typed.
        if (getResources().getBoolean(R.bool.prefs_lowercase_username))
            return mUsername.getText().toString().toLowerCase();
        return mUsername.getText().toString();
    }

    /**
     * Method will render and show the snack bar warning to user
     *
     * @param view      Input reference of screen layout
     * @param message   String value of the warning message
     * @param isSuccess boolean value if the interaction has been succeeded or not
     */
    private void showSnackBar(View view, String message, boolean isSuccess) {
        // LENGTH_INDEFINITE keeps the bar visible until it is dismissed, so each branch below
        // attaches an action the user can tap.
        final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        // Allow longer messages
        TextView textView = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Without raising the line limit, long server error text would be cut to the default line
        // count. Five lines is the cap here.
        textView.setMaxLines(5);
        // Sets the action button on the snackbar
        if (isSuccess) {
            snackbar.setActionTextColor(Color.GREEN);
            // On click will send user to email
            snackbar.setAction(R.string.open, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selector intent opens an app in the email category rather than composing
                    // a message. The success bar follows a free-trial signup, so the user can go
                    // read the mail that was sent.
                    Intent emailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL);
                    startActivity(emailIntent);
                }
            });
        } else {
            snackbar.setActionTextColor(Color.RED);
            // On click will dismiss the snackbar
            snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
        }
        // Show the snackbar
        snackbar.show();
    }

    /**
     * Signing in to the app
     *
     * @param userName String value of user's entered username
     * @param password String value of user's entered password
     * @param isSso    boolean value to indicate if SSO(Single Sign On) is used or not
     */
    private void signIn(String userName, String password, boolean isSso) {
        // Hides the keyboard once login is clicked
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the sign-in button's window token, which also works when the call comes from the
        // default-login button, the SSO button or the editor action.
        imm.hideSoftInputFromWindow(mSignIn.getWindowToken(), 0);

        String userNameString;
        String passwordString;
        // The SSO path ignores userName and password. It starts the web sign-in under request code
        // 4, and onActivityResult handles its RESULT_OK.
        if (isSso) {
            // Use Exzact default URL
            Intent loginIntent = new Intent(mContext, SingleSignOnActivity.class);
            // The URL is built from the default server resource, not from the typed server field.
            String url = "https://" + getString(R.string.default_server_name) + "/exzact/ssoLogin.php?login=1";
            loginIntent.putExtra("URL", url);
            startActivityForResult(loginIntent, 4);
        } else {
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            userNameString = userName;
            passwordString = password;
            // All whitespace is removed, not just trimmed. For example, " my server.com " trims to
            // "my server.com" and then becomes "myserver.com".
            final String serverNameString = mServerName.getText().toString().trim().replaceAll("\\s+", "");
            // All three values must be non-empty. A whitespace-only server name counts as empty
            // after stripping, but username and password are not trimmed, so a single space still
            // passes.
            if (!userNameString.equals("") && !passwordString.equals("") && !serverNameString.equals("")) {
                // Disable the sign in button
                mSignIn.setEnabled(false);
                // If the package lookup below fails, the version and label stay empty strings, the
                // stack trace is the only record of the failure, and the login still goes ahead.
                // The button disabled just above stops a second request while one is pending; the
                // login event observer enables it again.
                String versionName = "";
                String applicationLabel = "";
                try {
                    versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                    ApplicationInfo applicationInfo;
                    applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);
                    applicationLabel = (String) mContext.getPackageManager().getApplicationLabel(applicationInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                //Calling the api through view model with regular login method
                mLoginViewModel.loginApi(userNameString, passwordString, "https://" + serverNameString, new LoginParams(mServerProxy.getDeviceId(),
                        Build.MODEL, Build.VERSION.RELEASE, applicationLabel, versionName, IformFirebaseMessagingService.getToken_2(this), null, null));
                // The result arrives through the login event observer.
            } else {
                // Warn that a required field is empty
                String message = mContext.getResources().getString(R.string.enter_username_pass);
                // Nothing was disabled on this path, so the user can correct the fields and try
                // again right away.
                showSnackBar(mLinearLayout, message, false);
            }
        }
    }

    /**
     * Returns false as soon as one permission is missing. An empty array counts as all granted.
     */
    public boolean checkPermissions(String[] permissions) {
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(LoginActivity.this, s) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Request code 4 is the SSO screen and 32 is the free-trial screen. Any other code is ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    EMApplication.isAppEs();
                    // Writes the same keys as the regular success path, so a later onCreate can
                    // skip this screen. The saved server name is whatever the field holds at this
                    // moment.
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putString("serverName", mServerName.getText().toString());
                    editor.putBoolean("signedIn", true);
                    editor.putInt("invalid_attempts", 0);
                    editor.apply();
                    // The database is opened before FormsActivity starts. finish() then removes
                    // this screen, so Back from the forms does not return here.
                    EMApplication.getInstance().openDatabase(true);
                    Intent intent = new Intent(mContext, FormsActivity.class);
                    intent.putExtra("logged_into_app", true);
                    startActivity(intent);
                    // Records the login time, as the credential-based success paths in
                    // onCredentialsChecked also do.
                    UserTimeoutHelper.INSTANCE.saveUserLoginTime();
                    finish();
                }
                break;
            case 32:
                // A null Intent, for example when the trial screen is closed with Back, changes
                // nothing.
                if (data != null) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // Both "eula" and "privacy" must be true in the default preferences at the
                    // moment the result arrives. If either is missing or false, only a warning is
                    // shown.
                    boolean isEmailCheckEula = sharedPrefs.getBoolean("eula", false);
                    boolean isEmailCheckPriv = sharedPrefs.getBoolean("privacy", false);
                    // If eula and privacy were accepted
                    if (isEmailCheckEula && isEmailCheckPriv) {
                        // Pre-fills the username with the address returned under "email_extra";
                        // the success bar's action then opens an email app.
                        String email = data.getStringExtra("email_extra");
                        // Set the email to the username field
                        mUsername.setText(email);
                        // Show a snack bar with an open button that gives user access to email app
                        String message = getResources().getString(R.string.check_email);
                        showSnackBar(mLinearLayout, message, true);
                    } else {
                        // Show snack bar warning
                        String message = getResources().getString(R.string.not_accepted);
                        showSnackBar(mLinearLayout, message, false);
                    }
                }
                break;
        }
    }

    /**
     * Called when an alert dialog is confirmed. The only alert this screen shows is the
     * clear-database one from onDeleteDatabase. It removes the database and the media files under
     * the parent of the media folder.
     */
    @Override
    public void onAlertDialogOk() {
        // Delete the database
        DatabaseHelper.deleteDatabase();
        DatabaseHelper.deleteMediaFilesForUser(EMApplication.getMediaFolder().getParentFile());
    }

    /**
     * Cancelling leaves the database and media files untouched.
     */
    @Override
    public void onAlertDialogCancel() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is registered before the early redirect below and uses this activity as
        // lifecycle owner, so results stop arriving once the activity is destroyed. LiveData
        // delivers them on the main thread, so onCredentialsChecked can touch the views directly.
        setContentView(R.layout.activity_login);
        //Initiate the ViewModelProvider to communicate with viewmodel class for api result
        mLoginViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        // Observe the login results
        mLoginViewModel.getLoginEvent().observe(this, loginInfo -> {
            // Re-enabled before the handled check, so even a repeated event restores the button.
            mSignIn.setEnabled(true);
            // contentIfNotHandled will return the content and prevent its use again.
            ZCLoginResponse zcLoginResponse = loginInfo.getContentIfNotHandled();

            // Only proceed if the content hasn't been used.
            if (zcLoginResponse != null) {
                onCredentialsChecked(zcLoginResponse);
            }
        });

        // Every later use of mContext refers to this activity.
        mContext = LoginActivity.this;
        mIsWhiteLabel = getResources().getBoolean(R.bool.prefs_is_whitelabel);
        mIsSso = getResources().getBoolean(R.bool.prefs_sso_flag);
        mServerProxy = ServerProxy.getInstance();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Determine whether the user is already signed in
        mIsSignedIn = mSharedPrefs.getBoolean("signedIn", false);
        mIsFirstTime = mSharedPrefs.getBoolean("isFirstTime", false);

        mServerNameLayout = (TextInputLayout) findViewById(R.id.til_server_name);

        // An already signed-in user on a non-ES build skips the form. The database is opened and
        // control passes to FormsActivity. ES builds continue to the login form even when the flag
        // is set.
        if (mIsSignedIn && !getResources().getBoolean(R.bool.prefs_is_es)) {
            // Put the forms activity on screen
            // Open the database
            EMApplication.getInstance().openDatabase(true);

            // Open the activity
            Intent intent = new Intent(this, FormsActivity.class);
            // The launching intent's extras and data are copied, so whatever payload opened this
            // screen reaches FormsActivity unchanged.
            Intent getIntent = getIntent();
            if (getIntent != null) {
                if (getIntent.getExtras() != null)
                    intent.putExtras(getIntent.getExtras());
                if (getIntent.getData() != null)
                    intent.setData(getIntent.getData());
            }
            startActivity(intent);
            finish();
            // The return ends setup, so on this path none of the views below are looked up and no
            // listeners are attached.
            return;
        }
        Button defaultBtn = (Button) findViewById(R.id.btn_default_login);
        // Visible only in white-label builds whose default username and password resources are
        // both non-empty. Its click signs in with those resources instead of the typed fields.
        defaultBtn.setVisibility(mIsWhiteLabel
                && !getString(R.string.default_user_name).isEmpty()
                && !getString(R.string.default_password).isEmpty() ? View.VISIBLE : View.GONE);
        defaultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(getString(R.string.default_user_name), getString(R.string.default_password), false);
            }
        });

        String[] permissionsList = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.GET_ACCOUNTS};

        // Initialise the device id if phone state access is already granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Runs only if READ_PHONE_STATE was already granted. Otherwise that permission goes
            // into the request below, and onRequestPermissionsResult sets up the device id.
            mServerProxy.initialDeviceIdWithPermission();
            mServerProxy.getDeviceId();
        }

        //Request the permissions which are not granted yet.
        if (!checkPermissions(permissionsList))
            requestPermissions(permissionsList);

        mUsername = (TextInputEditText) findViewById(R.id.username);
        // The last username is restored only when EMApplication.isAppEs() is true; otherwise the
        // field starts empty.
        String lastUsername = mSharedPrefs.getString("username", "");

        if (!lastUsername.equals("")) {
            if (EMApplication.isAppEs())
                mUsername.setText(lastUsername);
        }

        mPassword = (TextInputEditText) findViewById(R.id.password);
        mServerName = (TextInputEditText) findViewById(R.id.server_name);

        mSignIn = (Button) findViewById(R.id.btn_sign_in);
        mLinearLayout = (LinearLayout) findViewById(R.id.login_layout);
        mForgotUsername = (Button) findViewById(R.id.btn_forgot_username);
        ImageView longLogo = (ImageView) findViewById(R.id.iv_login_image);
        mFreeTrial = (Button) findViewById(R.id.btn_free_trial);
        // The trial signup answers with result 32 and the new account's email.
        mFreeTrial.setOnClickListener(v -> startActivityForResult(new Intent(mContext, FreeTrialActivity.class), 32));

        // White-label mode hides the trial button and the server field, and fills the field with
        // the default server, so signIn still receives a non-empty server name.
        if (mIsWhiteLabel) {
            hideTrialAccount();
            mServerName.setText(getResources().getString(R.string.default_server_name));
            mServerNameLayout.setVisibility(View.GONE);
            mServerName.setVisibility(View.GONE);
            longLogo.setImageDrawable(null);
            longLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            // Converts dp to pixels for the current screen density. At density 3.0, 20 dp becomes
            // 60 px; the float result is truncated by the int cast.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            layoutParams.setMargins(0, 0, 0, px);
            longLogo.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams signInParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Setting Margins
            signInParams.setMargins(0,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()), 0, 0);
            signInParams.gravity = Gravity.CENTER_HORIZONTAL;
            mSignIn.setLayoutParams(signInParams);

            // Gives the sign-in button a size of 40 × 150 dp, which is 80 × 300 px at density 2.0.
            // These sizes go into the params set just above.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
            mSignIn.getLayoutParams().height = height;
            mSignIn.getLayoutParams().width = width;

            longLogo.setBackgroundResource(R.drawable.exzact_icon);
            // Tapping the logo 15 times reveals the server name field
            longLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The counter keeps rising past 15 with no further effect, so the field is
                    // shown only once.
                    mWhiteLabelIconClicks++;
                    if (mWhiteLabelIconClicks == 15) {
                        mServerNameLayout.setVisibility(View.VISIBLE);
                        mServerName.setVisibility(View.VISIBLE);
                    }
                }
            });
            mServerName.setText(getResources().getString(R.string.default_server_name));

            // The SSO button appears only in white-label builds with the SSO flag. Its click calls
            // signIn with isSso true, which ignores the typed credentials.
            if (mIsSso) {
                mSsoSignIn = (Button) findViewById(R.id.btn_sso_sign_in);
                mSsoSignIn.setVisibility(View.VISIBLE);
                TextView tvOr = (TextView) findViewById(R.id.tv_or);
                tvOr.setVisibility(View.VISIBLE);

                mSsoSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signIn(getUserName(), mPassword.getText().toString(), true);
                    }
                });
            }
        } else if (!mIsFirstTime) {
            // Pre-fill the server name with the last used one from the shared preferences
            String defaultServerName = getResources().getString(R.string.default_server_name);
            // For builds that are not white-label and not on a first run, the last server is
            // restored, with the built-in default as fallback. Any server other than the default
            // hides the trial button.
            String serverName = mSharedPrefs.getString("serverName", defaultServerName);
            if (!serverName.equals(defaultServerName))
                hideTrialAccount();
            mServerName.setText(serverName);
        }

        // Check if they have credentials stored in shared preferences
        String userNameString = mSharedPrefs.getString("username", "");
        String passwordString = mSharedPrefs.getString("password", "");

        if (!userNameString.equals("") && !passwordString.equals(""))
            mIsSignedIn = true;

        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the sign-in triggers in this activity goes through signIn, so the
                // keyboard hiding, field checks and button disabling apply to all of them.
                signIn(getUserName(), mPassword.getText().toString(), false);
            }
        });

        // Signs in when the IME "go" action is pressed in the server name field
        mServerName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the GO action signs in. Returning false leaves the event unconsumed, so the
                // keyboard's normal handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    signIn(getUserName(), mPassword.getText().toString(), false);
                }
                return false;
            }
        });


        mForgotUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the field is empty, this falls back to the saved server and then to the
                // default. Unlike in signIn, the typed value is not stripped, and the
                // reset-password page on that host is opened over https in a viewer.
                String url = mServerName.getText().toString();
                if (url.equals("") || url == null)
                    url = mSharedPrefs.getString("serverName", getResources().getString(R.string.default_server_name));
                url = "https://" + url;
                url = url + "/exzact/resetPassword.php";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
    }

    /**
     * Handles the server reply delivered by the login event. The branch is chosen first by exact
     * message text ("Login Successful", "offline", "Network Error") and then by response code.
     */
    public void onCredentialsChecked(ZCLoginResponse response) {
        // Reenable the button
        mSignIn.setEnabled(true);

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        // The server name is stripped the same way as in signIn, so it matches what was sent as
        // long as the field was not edited during the request.
        String serverNameString = mServerName.getText().toString().trim().replaceAll("\\s+", "");
        boolean isAppEs = getResources().getBoolean(R.bool.prefs_is_es);
        if (response.getResponseMessage().equals("Login Successful")) {
            // Success
            try {
                editor.putBoolean("signedIn", true);
                editor.putString("username", response.getUsername());
                // Non-ES builds store a hash from EncryptLoginPassword under a key equal to the
                // username, which the offline branch below validates against. ES builds store
                // neither the hash nor the password.
                if (!isAppEs) {
                    editor.putString(response.getUsername(), EncryptLoginPassword.generateHashedPassword(response.getPassword()));
                    editor.putString("password", response.getPassword());
                }
                editor.putString("serverName", serverNameString);
                editor.putInt("invalid_attempts", 0);
                editor.apply();
                // The server-approved password is recorded as last good before openDatabase runs.
                // If opening throws SQLiteException, onOldPasswordEntered reads this value back as
                // the key to rekey to.
                EMApplication.getInstance().setLastGoodPassword(response.getPassword());
                EMApplication.getInstance().openDatabase(true);
                EMApplication.testDatabasePassword(response.getPassword());
                Intent intent = new Intent(mContext, FormsActivity.class);
                intent.putExtra("logged_into_app", true);
                startActivity(intent);
                UserTimeoutHelper.INSTANCE.saveUserLoginTime();
                finish();
            } catch (SQLiteException e) {
                // Opening with the new password failed, so the user is asked for the previous one.
                // The dialog cannot be cancelled, and this activity's onOldPasswordEntered
                // receives the entered text.
                OldPasswordDialogFragment oldPasswordDialogFragment = new OldPasswordDialogFragment();
                oldPasswordDialogFragment.setCancelable(false);
                oldPasswordDialogFragment.show(getSupportFragmentManager(), "old_password_dialog_fragment");
            } catch (NoSuchAlgorithmException e) {
                // Hashing failures are only logged. The user stays on this screen, and the sign-in
                // button has already been re-enabled.
                Log.e(LoginActivity.class.getSimpleName(), e.getMessage());
            } catch (InvalidKeySpecException e) {
                Log.e(LoginActivity.class.getSimpleName(), e.getMessage());
            }
        } else {
            // Login did not succeed
            if (response.getResponseMessage().equals("offline") || response.getResponseMessage().equals("Network Error")) {
                // if it is still offline, check log in against most recent stored credentials.
                try {
                    // For offline or network-error replies, a non-ES build accepts the login only
                    // if a stored hash exists for this exact username and it validates the entered
                    // password. An ES build accepts the login without a local check.
                    if (!EMApplication.isAppEs()) {
                        // The username is used as the key exactly as sent, so with lowercasing
                        // off, "Bob" and "bob" are separate entries and one may have no hash.
                        if (mSharedPrefs.contains(response.getUsername())) {
                            String correctHash = mSharedPrefs.getString(response.getUsername(), "");
                            if ((EncryptLoginPassword.validatePassword(response.getPassword(), correctHash))) {
                                editor.putBoolean("signedIn", true);
                                editor.putString("username", response.getUsername());
                                editor.putString("serverName", serverNameString);
                                editor.putInt("invalid_attempts", 0);
                                editor.putString("password", response.getPassword());
                                editor.apply();
                                EMApplication.getInstance().openDatabase(true);
                                final Intent intent = new Intent(mContext, FormsActivity.class);
                                intent.putExtra("logged_into_app", true);
                                startActivity(intent);
                                UserTimeoutHelper.INSTANCE.saveUserLoginTime();
                                finish();
                            } else {
                                String message = getString(R.string.invalid_username_pass);
                                showSnackBar(mLinearLayout, message, false);
                            }
                        } else {
                            String message = getString(R.string.invalid_username_pass);
                            showSnackBar(mLinearLayout, message, false);
                        }
                    } else {
                        // On this path the password is checked only when the database is opened
                        // and tested. Any SQLiteException from either step lands in the catch
                        // below and is reported as an invalid username or password.
                        editor.putBoolean("signedIn", true);
                        editor.putString("username", response.getUsername());
                        editor.putString("serverName", serverNameString);
                        editor.putInt("invalid_attempts", 0);
                        editor.apply();
                        EMApplication.getInstance().setLastGoodPassword(response.getPassword());
                        EMApplication.getInstance().openDatabase(true);
                        EMApplication.testDatabasePassword(response.getPassword());
                        final Intent intent = new Intent(mContext, FormsActivity.class);
                        intent.putExtra("logged_into_app", true);
                        startActivity(intent);
                        UserTimeoutHelper.INSTANCE.saveUserLoginTime();
                        finish();
                    }
                } catch (SQLiteException sql) {
                    String message = getString(R.string.invalid_username_pass);
                    showSnackBar(mLinearLayout, message, false);
                } catch (NoSuchAlgorithmException nsa) {
                    // These hashing failures are logged at debug level only, with no message to
                    // the user.
                    Log.d(LoginActivity.class.getSimpleName(), nsa.getMessage());
                } catch (InvalidKeySpecException ike) {
                    Log.d(LoginActivity.class.getSimpleName(), ike.getMessage());
                }

            } else if (response.getResponseCode() == -800 || response.getResponseCode() == -1000) {
                // The server asks for a single sign on redirection
                if (mIsSso) {
                    // When SSO is enabled, codes -800 and -1000 open the SSO screen under request
                    // code 4, just as the SSO button does in signIn. Without SSO they are shown
                    // like any other error.
                    Intent intent = new Intent(this, SingleSignOnActivity.class);
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String url = "https://" + getString(R.string.default_server_name) + "/exzact/ssoLogin.php?login=1";
                    intent.putExtra("URL", url);
                    startActivityForResult(intent, 4);
                } else {
                    // ServerResponseHandler turns the raw server message into the text shown to
                    // the user.
                    String message = new ServerResponseHandler().handleResponse(response.getResponseMessage());
                    showSnackBar(mLinearLayout, message, false);
                }
            } else {
                String message = new ServerResponseHandler().handleResponse(response.getResponseMessage());
                showSnackBar(mLinearLayout, message, false);
            }
        }
    }

    /**
     * Shows a confirmation alert with the clear-database message, passed to the fragment under
     * "alert_fragment_message_key". The user's choice is answered by this activity's
     * AlertDialogCallback methods.
     */
    @Override
    public void onDeleteDatabase() {
        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        String alertMessage = getString(R.string.clear_database_message);
        Bundle args = new Bundle();
        args.putString("alert_fragment_message_key", alertMessage);
        alertDialogFragment.setArguments(args);
        alertDialogFragment.show(getSupportFragmentManager(), "alert_dialog_fragment");
    }

    /**
     * Reads the server-approved password before overwriting it. The entered old password becomes
     * last good and the database is opened with it; it is then rekeyed to the newer password. For
     * example, if the server accepted "B" and the database still uses "A", entering "A" opens the
     * database and rekeys it to "B".
     */
    @Override
    public void onOldPasswordEntered(String password) {
        // The old password dialog
        final String newPassword = EMApplication.getInstance().getLastGoodPassword();
        // try to open the database
        try {
            EMApplication.getInstance().setLastGoodPassword(password);
            EMApplication.getInstance().openDatabase(true);
            DatabaseHelper.rekeyEncryptedDatabase(newPassword);
            Intent intent = new Intent(mContext, FormsActivity.class);
            intent.putExtra("logged_into_app", true);
            startActivity(intent);
            finish();
        } catch (SQLiteException e) {
            // A wrong old password throws while opening or rekeying. The user stays on this screen
            // with an error message and FormsActivity is not started.
            String message = getString(R.string.wrong_rekey_password);
            showSnackBar(mLinearLayout, message, false);
        }
    }

    /**
     * Only request code 12, the code requestPermissions uses, is handled. An empty result array,
     * which the platform returns when the request is interrupted, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 12) {
            if (grantResults.length > 0) {
                // Initialise the device id depending on whether phone state access was granted
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    switch (permission) {
                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                            int grantResult = grantResults[i];

                            break;
                        // READ_PHONE_STATE decides whether the device id is set up with or without
                        // the permission. If it had already been granted, it was left out of the
                        // request, and onCreate handled it instead.
                        case Manifest.permission.READ_PHONE_STATE:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                mServerProxy.initialDeviceIdWithPermission();
                                mServerProxy.getDeviceId();
                            } else {
                                mServerProxy.initialDeviceIdWithoutPermission();
                                mServerProxy.getDeviceId();
                            }
                    }
                }


            }
        }
    }

    /**
     * Each time this screen comes to the front, the activity transition timer is stopped and the
     * database is closed; it stays closed until a login path opens it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EMApplication.getInstance().stopActivityTransitionTimer();
        EMApplication.getInstance().closeDatabase();
    }

    /**
     * Requests only the permissions that are still missing, under code 12. onCreate calls this
     * only after checkPermissions has reported at least one missing, so the array is not empty
     * there.
     */
    public void requestPermissions(String[] permissions) {
        List<String> permissionList = new ArrayList<>();
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(LoginActivity.this, s) != PackageManager.PERMISSION_GRANTED)
                permissionList.add(s);
        }
        ActivityCompat.requestPermissions(LoginActivity.this, permissionList.toArray(new String[permissionList.size()]), 12);
    }

    /**
     * Called for white-label builds and when a restored server differs from the default.
     */
    private void hideTrialAccount() {
        mFreeTrial.setVisibility(View.GONE);
    }
}
