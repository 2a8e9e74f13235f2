package com.dalledor.apps.iform.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.dalledor.apps.iform.core.EMApplication
import com.google.firebase.provider.FirebaseInitProvider
import formserver.FormServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.nio.file.Files

/**
 * What the device does around the app under Robolectric: the form server stand-in and its trust
 * store, an online network, the content provider Android starts with the app, and the main
 * looper turning while background work goes on.
 */
object AppHost {

    /** Starts the form server stand-in and makes this JVM trust its certificate. */
    fun startServer(): FormServer {
        val server = FormServer.start(0, Files.createTempDirectory("form-server"))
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
