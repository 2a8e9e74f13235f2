/*
 * Runs SyncHandler the way the forms screen does, against a FormServer started once for the class,
 * and checks the local database and the sync report. startServer finds the seed and keys by
 * walking up from the working directory, copies them into a temp directory, starts the server, and
 * makes its trust store the JVM's default for TLS. Before each test, signIn gives the active
 * network internet, opens the database and stores credentials, server name and a push token in
 * preferences; closeDatabase closes it again afterwards. sync() runs one sync to the end by
 * pumping the main looper and returns the pair the view model's completion event carries.
 */
package com.dalledor.apps.iform.core.server

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.AsyncTask
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.data.ZCDataField
import com.dalledor.apps.iform.core.data.ZCDataRecord
import com.dalledor.apps.iform.core.data.ZCLocation
import com.dalledor.apps.iform.core.syncreport.SyncMessage
import formserver.FormServer
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A sync as the forms screen starts it (SyncHandler with its view model) against the form server
 * stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's JDK TLS server runs in this JVM
class SyncHandlerServerTest {

    /** The screen that hosts a sync: it takes the progress lines and gives the context. */
    class HostActivity : AppCompatActivity(), ISyncCallback {
        /**
         * Progress text is dropped; the tests only read the completion event.
         */
        override fun updateSyncStatus(status: String) {}
        override fun getContext(): Context = this
    }

    companion object {
        /**
         * Set in startServer and shared by every test in the class until stopServer runs after the
         * last one.
         */
        private lateinit var server: FormServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Climbs parent folders until one holds stubs/server/seed.json; if none does, dir ends
            // null, File(null, path) falls back to the relative path and the copy below fails.
            var dir: File? = File("").absoluteFile
            while (dir != null && !File(dir, "stubs/server/seed.json").exists()) dir = dir.parentFile
            // The seed and keys are copied into a fresh temp directory, so each run starts the
            // server from its own private copy.
            val work = Files.createTempDirectory("core-sync-server")
            File(dir, "stubs/server/seed.json").copyTo(work.resolve("seed.json").toFile())
            File(dir, "stubs/server/keys").copyRecursively(work.resolve("keys").toFile())
            server = FormServer.start(0, work.resolve("server"), work.resolve("seed.json"))
            System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString())
            System.setProperty("javax.net.ssl.trustStorePassword", FormServer.TRUST_STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", FormServer.TRUST_STORE_TYPE)
            // The JVM's default HTTPS factory (used by the XML-RPC client) is made once per JVM, so
            // a server started by an earlier test class would still be the only one it trusts.
            val trust = KeyStore.getInstance(FormServer.TRUST_STORE_TYPE)
            // Loads the server's trust store with the same type and password the properties above
            // name.
            Files.newInputStream(server.trustStore()).use { trust.load(it, FormServer.TRUST_STORE_PASSWORD.toCharArray()) }
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(trust) }.trustManagers
            // Null key managers send no client certificate and a null random uses the default
            // source; this context trusts only the server's store and replaces whatever an earlier
            // test class installed as the default.
            val ssl = SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }
            SSLContext.setDefault(ssl)
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    /**
     * Looked up on each access rather than cached, since Robolectric builds a new application for
     * each test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as EMApplication

    @Before
    fun signIn() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the active network the internet capability, so code that asks whether the device
        // is online gets yes.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // An installed app has a version name; login sends it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0"
        // Opened before each test and closed in closeDatabase, so the sync and the rows() queries
        // always find an open database.
        app.openDatabase(true)
        // The device already has its push token, as onNewToken stores it.
        app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
            .putString(app.getString(R.string.key_messaging_token), "push-token-1").commit()
        // commit() stores the values before returning; wrongPasswordEndsInTheSyncReport overwrites
        // only the password after this has run.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("username", "alice").putString("password", "alice-pass-1")
            .putString("serverName", server.serverName()).commit()
    }

    @After
    fun closeDatabase() {
        app.closeDatabase()
    }

    /** Runs one sync to its end and returns the success lines and the sync report. */
    private fun sync(): Pair<ArrayList<String>, ArrayList<SyncMessage>> {
        // A created and resumed activity supplies the handler's context and callback.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val viewModel = SyncViewModel()
        val handler = SyncHandler(false, viewModel, activity)
        handler.execute(activity)
        // The sync posts its progress and result to the main thread, which runs here meanwhile.
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(120)
        while (handler.status != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // contentIfNotHandled hands the pair over once: success lines first, report entries
        // second.
        return viewModel.syncCompleteEvent.value!!.contentIfNotHandled!!
    }

    /**
     * Returns column 0 of every row as a string in cursor order; use closes the cursor even when
     * reading throws.
     */
    private fun rows(sql: String): List<String> = EMApplication.getDatabase().rawQuery(sql, arrayOf<String>()).use {
        generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }

    @Test
    fun syncDownloadsFormsOptionListsAndUsers() {
        val (done, report) = sync()

        assertEquals(emptyList<String>(), report.map { it.toString() })
        assertTrue(done.isNotEmpty())
        // Ordering by ID keeps the comparison independent of the order rows were inserted in.
        assertEquals(listOf("101", "102", "103", "104"), rows("select ID from ZCPage order by ID"))
        assertTrue(rows("select count(*) from ZCOptionList")[0].toInt() >= 2)
        assertTrue(rows("select USERNAME from ZCUser").contains("alice"))
    }

    @Test
    fun savedRecordIsUploadedAndMarkedUploaded() {
        // The first sync brings down page 101 and its elements, which the record and field below
        // refer to by id.
        sync()
        // The record is inserted first, then filled and saved; the field links to it through
        // record.primaryKey.
        val record = ZCDataRecord(-1L)
        record.insertIntoDatabase()
        record.setPageId(101)
        record.setCreatedLocation(ZCLocation())
        record.setIsDraft(false)
        record.save()
        val field = ZCDataField()
        field.insertIntoDatabase()
        field.setPageId(101)
        field.setElementId(1001)
        field.setRecordId(record.primaryKey)
        field.setValue("Harbour Café")
        field.save()

        val (_, report) = sync()

        assertEquals(emptyList<String>(), report.map { it.toString() })
        // Reloaded from the database by primary key, so the values checked are the ones the second
        // sync stored rather than the in-memory object's.
        val uploaded = ZCDataRecord(record.primaryKey)
        uploaded.load()
        assertTrue(uploaded.serverId > 0)
        assertEquals(100, uploaded.uploadStatus)
    }

    @Test
    fun wrongPasswordEndsInTheSyncReport() {
        // Only the password differs from signIn, so the report's single entry is the login
        // refusal.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password", "wrong").commit()

        val (_, report) = sync()

        assertEquals(1, report.size)
        assertTrue(report[0].toString(), report[0].toString().contains("Invalid username/password combination"))
    }
}
