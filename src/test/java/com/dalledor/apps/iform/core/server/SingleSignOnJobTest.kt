package com.dalledor.apps.iform.core.server

import android.app.Activity
import android.preference.PreferenceManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.FormsActivity
import com.dalledor.apps.iform.core.activities.LoginActivity
import com.dalledor.apps.iform.core.activities.SplashActivity
import com.dalledor.apps.iform.main.AppHost
import formserver.FormServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Signing in through the company's single sign-on page. Robolectric's WebView loads no page, so
 * the test signs in on the stand-in's ssoLogin.php page as the user would, hands the cookies it
 * sets to the WebView's cookie store and tells the activity the page has finished.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
class SingleSignOnJobTest {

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

    /** Posts the page's sign-in form and returns the cookies the page sets. */
    private fun signInOnThePage(username: String, password: String): List<String> {
        val page = URL("https://" + server.serverName() + "/exzact/ssoLogin.php?login=1").openConnection() as HttpsURLConnection
        page.requestMethod = "POST"
        page.doOutput = true
        page.outputStream.use { it.write("username=$username&password=$password".toByteArray()) }
        assertEquals(200, page.responseCode)
        return page.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten().map { it.substringBefore(";") }
    }

    @Test
    fun ssoUserIsSentToTheSignOnPageAndItsCookiesLogHerIn() {
        AppHost.startDevice()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.server_name).setText(server.serverName())
        login.findViewById<EditText>(R.id.username).setText("carol")
        login.findViewById<EditText>(R.id.password).setText("carol-pass-3")
        login.findViewById<Button>(R.id.btn_sign_in).performClick()

        // The server answers that carol signs in through SSO.
        val sso = AppHost.awaitStartedActivity()
        assertEquals(SingleSignOnActivity::class.java.name, sso?.component?.className)
        val url = sso!!.getStringExtra("URL")!!
        assertTrue(url, url.endsWith("/exzact/ssoLogin.php?login=1"))
        val screen = Robolectric.buildActivity(SingleSignOnActivity::class.java, sso).setup().get()
        val webView = screen.findViewById<WebView>(R.id.sso_webview)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        signInOnThePage("carol", "carol-pass-3").forEach { CookieManager.getInstance().setCookie(url, it) }
        shadowOf(webView).webViewClient.onPageFinished(webView, url)

        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("carol", prefs.getString("username", null))
        shadowOf(login).receiveResult(sso, Activity.RESULT_OK, null)
        val forms = shadowOf(app).nextStartedActivity
        assertEquals(FormsActivity::class.java.name, forms.component!!.className)
        assertTrue(forms.getBooleanExtra("logged_into_app", false))
        assertTrue(prefs.getBoolean("signedIn", false))
    }
}
