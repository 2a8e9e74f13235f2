/*
 * Tests three parts of a signed-in session on the app and server that JobTestBase provides:
 * logging out through the drawer, signing in while offline against the password stored at the last
 * online sign-in, and the lock that asks for the password once the idle timer runs out. Each test
 * first signs in through formsScreen(), then drives dialogs and screens with the looper idled
 * between steps. The results are read back from the default shared preferences and from the
 * activities each step starts.
 */
package com.dalledor.apps.iform.core.activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A signed-in user's session: logging out, signing in again offline, and the idle lock. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class SessionJobsTest : JobTestBase() {

    /**
     * A getter, so each read fetches the app's default shared preferences at that moment.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /** Signs alice in from the app's start and waits for the forms list's first sync to end and list her form. */
    private fun formsScreen(): FormsActivity {
        // Signs in from the app's start, and the assertion makes sure the first sync has listed
        // the form before a test goes on.
        val screen = AppHost.signIn(server)
        assertTrue("the first sync lists alice's form", AppHost.formTile(screen, "Site inspection") != null)
        return screen
    }

    private fun networkDown() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // An active network without capabilities and no network info make the app see the device
        // as offline.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        shadowOf(manager).setActiveNetworkInfo(null)
    }

    @Test
    fun logoutFromTheDrawerLogsTheDeviceOutAndReturnsToLogin() {
        val screen = formsScreen()
        screen.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        // Confirms the logout question; the device logout call to the server follows it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The report names the server's answer to the device logout call.
        assertTrue("the logout report is shown", AppHost.awaitMain {
            (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.let {
                // A dialog counts only once its message contains the logout success text; any
                // earlier dialog is passed over until then.
                shadowOf(it).message?.contains(app.getString(R.string.logout_success)) == true
            } == true
        })
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // OK on the report returns to the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The defaults are the opposite of the expected values, so each check passes only if the
        // logout actually wrote signedIn as false and removed the password.
        assertFalse(prefs.getBoolean("signedIn", true))
        assertNull(prefs.getString("password", null))
    }

    @Test
    fun offlineLoginTakesOnlyTheStoredPassword() {
        val forms = formsScreen()
        // The hash that the online sign-in stored for offline ones takes 100000 rounds.
        assertTrue(prefs.getString("alice", "")!!.startsWith("100000:"))
        networkDown()
        // Logging out offline only signs the app out.
        forms.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (forms.supportFragmentManager.findFragmentByTag("alert_dialog_fragment") as DialogFragment).dialog!!
            .findViewById<Button>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val loginIntent = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, loginIntent.component!!.className)

        // Any snackbar on the screen that says so, whatever other snackbar is (still) shown.
        fun refused(login: LoginActivity) = AppHost.awaitMain {
            // Searches the whole window for views showing the refusal text and keeps only the
            // snackbar's own text view.
            val refused = ArrayList<View>()
            login.window.decorView.findViewsWithText(refused, app.getString(R.string.invalid_username_pass), View.FIND_VIEWS_WITH_TEXT)
            refused.any { it.id == com.google.android.material.R.id.snackbar_text }
        }
        // Each attempt gets its own login screen from the same intent, so the refusal found for
        // one attempt cannot come from the snackbar of the other.
        val stranger = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        AppHost.typeSignIn(stranger, server, "nobody", "any-pass")
        assertTrue("a user never signed in on this device is refused", refused(stranger))
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        AppHost.typeSignIn(login, server, "alice", "wrong-pass")
        assertTrue("a wrong password is refused", refused(login))
        // Neither refused attempt started any screen.
        assertNull(shadowOf(app).nextStartedActivity)

        // The password stored at the online sign-in opens the forms screen without the network,
        // and the signed-in flag is set again.
        AppHost.typeSignIn(login, server, "alice", "alice-pass-1")
        assertEquals(FormsActivity::class.java.name, AppHost.awaitStartedActivity()?.component?.className)
        assertTrue(prefs.getBoolean("signedIn", false))
    }

    @Test
    fun idleLockAsksForThePasswordAndUnlocks() {
        val screen = formsScreen()
        // What the idle timer calls when the company's idle timeout runs out (in this build,
        // prefs_is_es false, IdleTimeoutTimer.startTimer never runs the timer, so it is called here).
        screen.onTimerFinished()
        shadowOf(Looper.getMainLooper()).idle()
        val lock = screen.supportFragmentManager.findFragmentByTag("challenge_pass") as DialogFragment
        // The lock cannot be dismissed without the password.
        assertFalse(lock.isCancelable)
        lock.dialog!!.findViewById<EditText>(R.id.password).setText("alice-pass-1")
        lock.dialog!!.findViewById<Button>(R.id.btn_sign_in).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The right password removes the lock, leaves the screen running and sets invalid_attempts
        // to 0; the default of -1 makes that check fail if the key was never written.
        assertNull(screen.supportFragmentManager.findFragmentByTag("challenge_pass"))
        assertFalse(screen.isFinishing)
        assertEquals(0, prefs.getInt("invalid_attempts", -1))
    }
}
