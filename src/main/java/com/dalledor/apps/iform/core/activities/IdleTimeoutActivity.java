/*
 * Base activity that locks the app after a period without user input and tints the status bar with
 * the company colour. onCreate loads company info through a view model, opens the splash screen if
 * startup has not run, and creates the idle timer. The timer restarts on each interaction and on
 * resume, and stops on pause and stop. When it runs out, the database is closed and a
 * non-cancellable password dialog appears. The dialog reports back through onDialogClosed or
 * onTenInvalidAttempts, which either reopen the database and restart the timer, switch user, or
 * return to login.
 */
package com.dalledor.apps.iform.core.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.dialogFragments.ChallengePasswordDialogFragment;
import com.dalledor.apps.iform.core.interfaces.IdleTimeoutCallback;
import com.dalledor.apps.iform.core.repositories.RepositoriesObject;
import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;
import com.dalledor.apps.iform.core.util.Util;
import com.dalledor.apps.iform.core.viewmodels.IdleTimeoutViewModel;
import com.dalledor.apps.iform.core.viewmodels.IdleTimeoutViewModelFactory;

public class IdleTimeoutActivity extends AppCompatActivity implements IdleTimeoutCallback {

    public IdleTimeoutViewModel mIdleTimeoutViewModel;
    protected IdleTimeoutTimer mIdleTimeoutTimer;

    /**
     * onPause, onResume, onStop and onUserInteraction all use the timer without a null check.
     * onCreate therefore calls this method so the timer exists before the first resume.
     */
    protected void createTimer() {
        mIdleTimeoutTimer = null;
        boolean prefs_is_es = getResources().getBoolean(R.bool.prefs_is_es);
        mIdleTimeoutTimer = new IdleTimeoutTimer(this, prefs_is_es, getTimeoutDelay());
    }

    /**
     * The company setting is in seconds and the timer takes milliseconds, so 300 becomes 300000.
     * Subclasses may override this method.
     */
    protected long getTimeoutDelay() {
        return ZCCompanyInfo.getSharedCompanyInfo().getAppIdleTimeout() * 1000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIdleTimeoutViewModel = ViewModelProviders.of(this, new IdleTimeoutViewModelFactory(RepositoriesObject.INSTANCE)).get(IdleTimeoutViewModel.class);

        // The observer is tied to this activity's lifecycle, so the status bar colour follows each
        // company info update while the activity is active.
        mIdleTimeoutViewModel.getCompanyData().observe(this, new Observer<ZCCompanyInfo>() {
            @Override
            public void onChanged(ZCCompanyInfo zcCompanyInfo) {
                updateColors(zcCompanyInfo);
            }
        });

        mIdleTimeoutViewModel.loadCompanyInfo();

        if (!SplashActivity.sIsInitialized)
            startActivity(new Intent(this, SplashActivity.class));

        // Start up idle timer
        createTimer();
    }

    /**
     * Returns from the logout dialog with the state
     * @param isLogout true if user choose to log out
     */
    @Override
    public void onDialogClosed(boolean isLogout, String password) {
        // Logging out switches the user. Otherwise the password counts as accepted: the
        // failed-attempt counter is reset, the password is stored, the database is reopened and
        // the timer restarted, and then the dialog found by its tag is closed.
        if(isLogout){
            Util.switchUser(this);
        }else{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("invalid_attempts", 0);
            editor.apply();
            EMApplication.getInstance().setLastGoodPassword(password);
            EMApplication.getInstance().openDatabase(true);
            mIdleTimeoutTimer.startTimer();
            ChallengePasswordDialogFragment passwordDialogFragment =
                    (ChallengePasswordDialogFragment) getSupportFragmentManager().findFragmentByTag("challenge_pass");
            passwordDialogFragment.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Stop the timer from looping
        mIdleTimeoutTimer.stopTimer();

        // The application's transition timer runs from this pause until an onResume of this class
        // stops it.
        EMApplication.getInstance().startActivityTransitionTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A return from the background asks for the password only when the prefs_is_es resource
        // flag is set. An existing dialog with the same tag is left in place rather than shown a
        // second time.
        if(EMApplication.getInstance().mWasInBackground && getResources().getBoolean(R.bool.prefs_is_es)){
            //Coming back from the background: close the database and ask for the password
            EMApplication.getInstance().closeDatabase();
            ChallengePasswordDialogFragment passwordDialogFragment =
                    (ChallengePasswordDialogFragment) getSupportFragmentManager().findFragmentByTag("challenge_pass");
            if(passwordDialogFragment == null) showChallengePass();
        }else if (getIntent().hasExtra("logged_into_app")){
            //Do not start any time-out timers if this is the first screen after login
            mIdleTimeoutTimer.stopTimer();
        }else {
            //Start the idle timer back up
            mIdleTimeoutTimer.startTimer();
        }

        EMApplication.getInstance().stopActivityTransitionTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();

        //Stop the timer now that we no longer need to count
        mIdleTimeoutTimer.stopTimer();
    }

    @Override
    public void onTenInvalidAttempts() {
        // Opens the login screen and resets the invalid_attempts counter that onDialogClosed also
        // clears. It then finishes this activity so that it does not stay beneath the login
        // screen.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("invalid_attempts", 0);
        editor.apply();
        finish();
    }

    @Override
    public void onTimerFinished() {
        EMApplication.getInstance().closeDatabase();
        ChallengePasswordDialogFragment passwordDialogFragment =
                (ChallengePasswordDialogFragment) getSupportFragmentManager().findFragmentByTag("challenge_pass");
        // The tag lookup stops a second dialog from being stacked on one already showing.
        if (passwordDialogFragment == null)
            showChallengePass();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        //Any user interaction restarts the idle timer
        mIdleTimeoutTimer.startTimer();
    }

    /**
     * Shows the challenge password dialog
     */
    public void showChallengePass() {
        ChallengePasswordDialogFragment challengePassDialogFragment = new ChallengePasswordDialogFragment();
        // With cancelling turned off, neither back nor an outside tap can close the dialog. The
        // tag must match the one used for lookups elsewhere in this class.
        challengePassDialogFragment.setCancelable(false);
        challengePassDialogFragment.show(getSupportFragmentManager(), "challenge_pass");
    }

    /**
     * setStatusBarColor only takes effect when the window draws system bar backgrounds and the
     * status bar is not translucent, so both flags are set first.
     */
    public void updateColors(ZCCompanyInfo zcCompanyInfo) {
        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(zcCompanyInfo.getBaseColorInt());
    }

}
