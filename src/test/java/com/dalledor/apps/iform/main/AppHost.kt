package com.dalledor.apps.iform.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.FormsActivity
import com.dalledor.apps.iform.core.activities.LoginActivity
import com.dalledor.apps.iform.core.activities.SplashActivity
import com.google.firebase.provider.FirebaseInitProvider
import formserver.FormServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.nio.file.Files

/**
 * What the device does around the app under Robolectric: the form server stand-in and its trust
 * store, an online network, the content provider Android starts with the app, and the main
 * looper turning while background work goes on; and what the user does from the app's start to
 * the forms list (splash, login against the stand-in, the first sync).
 */
object AppHost {

    /** Starts the form server stand-in (on a free port unless one is given) and makes this JVM trust its certificate. */
    fun startServer(port: Int = 0): FormServer {
        val server = FormServer.start(port, Files.createTempDirectory("form-server"))
        System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString())
        System.setProperty("javax.net.ssl.trustStorePassword", FormServer.TRUST_STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", FormServer.TRUST_STORE_TYPE)
        return server
    }

    /**
     * The device's network has internet access, the user has allowed the permissions the app asks
     * for, and Firebase's start-up provider has run.
     */
    fun startDevice() {
        val app = RuntimeEnvironment.getApplication()
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested)
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The thermometer vendor's service app is not installed here.
        shadowOf(app).declareComponentUnbindable(
            ComponentName("uk.co.galnorio.bluetooth.service", "uk.co.galnorio.bluetooth.service.bluetherm"))
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, app.packageName + ".firebaseinitprovider")
    }

    /** The app's database handles are static: close them so the next test opens its own. */
    fun stopDevice() {
        EMApplication.getInstance()?.closeDatabase()
    }

    /** Starts the app as the launcher does: the login screen that the splash screen opens. */
    fun loginScreen(): LoginActivity {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val login = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
    }

    /** Types the stand-in's server name, the user and the password into the login screen and taps Login. */
    fun typeSignIn(screen: LoginActivity, server: FormServer, username: String, password: String) {
        screen.findViewById<EditText>(R.id.server_name).setText(server.serverName())
        screen.findViewById<EditText>(R.id.username).setText(username)
        screen.findViewById<EditText>(R.id.password).setText(password)
        screen.findViewById<Button>(R.id.btn_sign_in).performClick()
    }

    /**
     * Signs the user in from the app's start against the stand-in: the forms list that the login
     * opens, once its first sync has ended and listed the user's forms.
     */
    fun signIn(server: FormServer, username: String = "alice", password: String = "alice-pass-1"): FormsActivity {
        typeSignIn(loginScreen(), server, username, password)
        val started = awaitStartedActivity()
        assertEquals(FormsActivity::class.java.name, started?.component?.className)
        val forms = Robolectric.buildActivity(FormsActivity::class.java, started).setup().get()
        val grid = forms.findViewById<GridView>(R.id.form_grid)
        assertTrue("the first sync ends and lists the forms", awaitMain { grid.childCount > 0 && syncEnded(forms) })
        return forms
    }

    /** Whether no sync runs on the forms list (its sync dialog is closed). */
    fun syncEnded(forms: FormsActivity) = forms.supportFragmentManager.findFragmentByTag("sync_dialog_fragment") == null

    /** The position of the form's tile on the forms list, if it shows. */
    fun formTile(forms: FormsActivity, name: String): Int? {
        val grid = forms.findViewById<GridView>(R.id.form_grid)
        return (0 until grid.childCount).firstOrNull { grid.getChildAt(it).findViewById<TextView>(R.id.form_name)?.text == name }
    }

    /** Taps the form's tile on the forms list. */
    fun openForm(forms: FormsActivity, name: String) {
        val grid = forms.findViewById<GridView>(R.id.form_grid)
        val position = formTile(forms, name)!!
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position))
    }

    /** Turns the main looper until the app starts another activity, or the time runs out. */
    fun awaitStartedActivity(seconds: Int = 30): Intent? {
        val app = RuntimeEnvironment.getApplication()
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    /** Turns the main looper until the condition holds, or the time runs out. */
    fun awaitMain(seconds: Int = 30, condition: () -> Boolean): Boolean {
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(100)
        }
        return false
    }
}
