package com.dalledor.apps.iform.core.activities

import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.main.AppHost
import formserver.FormServer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Logging in from the app's start, as a new user would, against the form server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class LoginJobTest {

    companion object {
        private lateinit var server: FormServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = AppHost.startServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startDevice() = AppHost.startDevice()

    @After
    fun stopDevice() = AppHost.stopDevice()

    private fun loginScreen(): LoginActivity {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
    }

    private fun signIn(screen: LoginActivity, username: String, password: String) {
        screen.findViewById<EditText>(R.id.server_name).setText(server.serverName())
        screen.findViewById<EditText>(R.id.username).setText(username)
        screen.findViewById<EditText>(R.id.password).setText(password)
        screen.findViewById<Button>(R.id.btn_sign_in).performClick()
    }

    /** bob has form 101 through his user group, which is given the page group holding it. */
    @Test
    fun loginOpensTheFormsListFilledByTheFirstSync() {
        signIn(loginScreen(), "bob", "bob-pass-2")

        val forms = AppHost.awaitStartedActivity()
        assertEquals(FormsActivity::class.java.name, forms?.component?.className)
        val formsScreen = Robolectric.buildActivity(FormsActivity::class.java, forms).setup().get()
        val grid = formsScreen.findViewById<GridView>(R.id.form_grid)
        val listed = AppHost.awaitMain {
            (0 until grid.childCount).any {
                grid.getChildAt(it).findViewById<TextView>(R.id.form_name)?.text == "Site inspection"
            }
        }
        assertTrue("the first sync lists the form of bob's group", listed)
    }

    @Test
    fun wrongPasswordShowsTheServersErrorAndStays() {
        val screen = loginScreen()
        signIn(screen, "alice", "wrong-pass")

        val shown = AppHost.awaitMain {
            screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.isNotEmpty() == true
        }
        assertTrue("an error is shown", shown)
        assertEquals("Invalid username/password combination",
            screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertFalse(screen.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
