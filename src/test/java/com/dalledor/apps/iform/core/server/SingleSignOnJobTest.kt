package com.dalledor.apps.iform.core.server

import android.app.Activity
import android.preference.PreferenceManager
import android.webkit.CookieManager
import android.webkit.WebView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.FormsActivity
import com.dalledor.apps.iform.main.AppHost
import com.dalledor.apps.iform.main.JobTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
class SingleSignOnJobTest : JobTestBase() {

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
        val login = AppHost.loginScreen()
        AppHost.typeSignIn(login, server, "carol", "carol-pass-3")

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
