/*
 * Signs in from the login screen and checks both outcomes. A good password leads to the forms list
 * filled by the first sync. A wrong one leaves the login screen showing the server's error in a
 * snackbar. Both tests use the server set up by JobTestBase.
 */
package com.dalledor.apps.iform.core.activities

import android.widget.TextView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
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
import org.robolectric.shadows.ShadowBluetoothAdapter

/** Logging in from the app's start, as a new user would, against the form server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class LoginJobTest : JobTestBase() {

    /**
     * bob has form 101 through his user group, which is given the page group holding it. His device
     * has no Bluetooth.
     */
    @Test
    fun loginOpensTheFormsListFilledByTheFirstSync() {
        // Set before sign-in so the app starts on a device without Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        AppHost.typeSignIn(AppHost.loginScreen(), server, "bob", "bob-pass-2")

        val forms = AppHost.awaitStartedActivity()
        // The null-safe chain makes a missing started activity fail this assertion instead of
        // throwing.
        assertEquals(FormsActivity::class.java.name, forms?.component?.className)
        val formsScreen = Robolectric.buildActivity(FormsActivity::class.java, forms).setup().get()
        assertTrue("the first sync lists the form of bob's group",
            AppHost.awaitMain { AppHost.formTile(formsScreen, "Site inspection") != null })
    }

    @Test
    fun wrongPasswordShowsTheServersErrorAndStays() {
        val screen = AppHost.loginScreen()
        AppHost.typeSignIn(screen, server, "alice", "wrong-pass")

        val shown = AppHost.awaitMain {
            // The snackbar view may not exist yet, so a missing view or empty text counts as not
            // shown and the wait goes on.
            screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.isNotEmpty() == true
        }
        assertTrue("an error is shown", shown)
        assertEquals("Invalid username/password combination",
            screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertFalse(screen.isFinishing)
        // No started activity means the app did not go on to the forms list.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
