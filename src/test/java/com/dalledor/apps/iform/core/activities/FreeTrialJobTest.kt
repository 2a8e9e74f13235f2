/*
 * Runs the two-step free-trial sign-up from the login screen against a form server started on the
 * port of the sign-up server setting. The test fills step one, then waits for the second step and
 * the first webhook post. It fills step two and accepts the terms dialog twice. Finally it checks
 * the account, both webhook posts, and the result handed back to the login screen. It starts and
 * stops its own server and device around each test.
 */
package com.dalledor.apps.iform.core.activities

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.server.ServerProxy
import com.dalledor.apps.iform.main.AppHost
import com.google.gson.JsonParser
import formserver.FormServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Signing up for a free trial from the login screen against the stand-in at the sign-up server setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class FreeTrialJobTest {

    private lateinit var server: FormServer

    /** The stand-in listens at the port of the app's sign-up server setting. */
    @Before
    fun startServer() {
        // Takes the text after the first colon as the port, so a setting like host:8080 gives
        // 8080; text with no colon is parsed whole.
        server = AppHost.startServer(RuntimeEnvironment.getApplication().getString(R.string.signup_server_name).substringAfter(':').toInt())
    }

    @After
    fun stopServer() {
        // The device is stopped before the server it talks to.
        AppHost.stopDevice()
        server.stop()
    }

    /** The body of the post the stand-in's webhook receiver has on [hook], if any. */
    private fun webhookPost(hook: String) = server.webhookPosts().firstOrNull { it.hook == hook }?.let { JsonParser.parseString(it.body).asJsonObject }

    @Test
    fun signupReturnsTheEmailToTheLoginScreen() {
        AppHost.startDevice()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The splash screen's next started activity gives the intent for the login screen.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        login.findViewById<Button>(R.id.btn_free_trial).performClick()
        // The login screen starts the trial for a result. This request's intent is used again at
        // the end to deliver that result.
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(FreeTrialActivity::class.java.name, request.intent.component!!.className)

        val trial = Robolectric.buildActivity(FreeTrialActivity::class.java, request.intent).setup().get()
        val industry = trial.findViewById<Spinner>(R.id.signup_industry)
        // Waits until the downloaded industries fill the spinner with four entries.
        assertTrue("industries downloaded", AppHost.awaitMain { industry.adapter?.count == 4 })
        trial.findViewById<EditText>(R.id.signup_company_name).setText("Trial Builders")
        trial.findViewById<EditText>(R.id.signup_email).setText("new.user@trial.example")
        trial.findViewById<EditText>(R.id.signup_phone).setText("5550100")
        trial.findViewById<EditText>(R.id.signup_country).setText("Canada")
        trial.findViewById<Button>(R.id.btn_start_trial).performClick()
        assertTrue("second step shown", AppHost.awaitMain { trial.findViewById<Button>(R.id.btn_complete_signup).isShown })
        // The first post must arrive after step one alone, before step two's fields are filled.
        assertTrue("the first step's fields are posted", AppHost.awaitMain { webhookPost("signup-1") != null })
        trial.findViewById<EditText>(R.id.signup_first_name).setText("Nia")
        trial.findViewById<EditText>(R.id.signup_last_name).setText("Trial")
        trial.findViewById<EditText>(R.id.signup_website).setText("trial.example")
        // Picks the second entry of the role, field users and data type spinners, and the third
        // entry of the industry spinner.
        for (id in intArrayOf(R.id.signup_role, R.id.signup_field_users, R.id.signup_data_type)) trial.findViewById<Spinner>(id).setSelection(1)
        industry.setSelection(2)
        trial.findViewById<Button>(R.id.btn_complete_signup).performClick()
        // The terms dialog is shown and accepted twice. Each round waits for the fragment tagged
        // tag_terms and fires a scroll event; that event has no public dispatch method, so it is
        // called by reflection.
        repeat(2) {
            AppHost.awaitMain { trial.supportFragmentManager.findFragmentByTag("tag_terms")?.isAdded == true }
            val dialog = (trial.supportFragmentManager.findFragmentByTag("tag_terms") as androidx.fragment.app.DialogFragment).dialog!!
            // The user scrolls through the terms.
            ReflectionHelpers.callInstanceMethod<Unit>(dialog.findViewById<android.view.View>(R.id.scrollview_terms_frag).viewTreeObserver, "dispatchOnScrollChanged")
            dialog.findViewById<Button>(R.id.btn_accept).performClick()
            AppHost.awaitMain { true }
        }
        assertTrue(trial.isFinishing)
        assertTrue("trial account created", AppHost.awaitMain {
            ServerProxy.getInstance().checkUserAccountExists("new.user@trial.example") == true
        })

        val first = webhookPost("signup-1")!!
        assertEquals(listOf("Trial Builders", "new.user@trial.example", "5550100"), listOf("CompanyName", "Email", "PhoneNumber").map { first[it].asString })
        // FirstName being absent shows that step one's post was sent before step two's fields
        // existed.
        assertFalse(first.has("FirstName"))
        assertTrue("both steps' fields are posted", AppHost.awaitMain { webhookPost("signup-2") != null })
        val both = webhookPost("signup-2")!!
        // The Role sent is the text of the role spinner's chosen item.
        assertEquals(listOf("Trial Builders", "Nia", "Trial", "trial.example", trial.findViewById<Spinner>(R.id.signup_role).selectedItem),
            listOf("CompanyName", "FirstName", "LastName", "CompanyWebsite", "Role").map { both[it].asString })
        // Exactly two posts, in this order; a resend of either step would fail here.
        assertEquals(listOf("signup-1", "signup-2"), server.webhookPosts().map { it.hook })

        assertEquals(32, shadowOf(trial).resultCode)
        // The trial's result is handed to the login screen as if the system had delivered it.
        shadowOf(login).receiveResult(request.intent, shadowOf(trial).resultCode, shadowOf(trial).resultIntent)
        // The returned email fills the login screen's username field.
        assertEquals("new.user@trial.example", login.findViewById<EditText>(R.id.username).text.toString())
    }
}
