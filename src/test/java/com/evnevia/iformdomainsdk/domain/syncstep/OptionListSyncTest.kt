package com.evnevia.iformdomainsdk.domain.syncstep

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evnevia.iformdomainsdk.data.Iform
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import formserver.FormServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The option list job as the app runs it (SyncStepHelper.downloadOptionLists) against the form
 * server stand-in and its seed.
 */
@RunWith(RobolectricTestRunner::class)
// Conscrypt can't serve the stand-in's JDK TLS engine in the same JVM.
@ConscryptMode(ConscryptMode.Mode.OFF)
class OptionListSyncTest {

    companion object {
        private lateinit var server: FormServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = FormServer.start(0, Files.createTempDirectory("sdk-domain-server"))
            System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString())
            System.setProperty("javax.net.ssl.trustStorePassword", FormServer.TRUST_STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", FormServer.TRUST_STORE_TYPE)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun listsAndTheirOptionsAndLabelsAreSavedAndComplete() = runBlocking {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        Iform.init(context)
        val userDb = database("user.db", *OPTION_SCHEMA)
        // Old options and labels of list 201 are replaced.
        userDb.execSQL("INSERT INTO ZCOptions (OPTION_ID, OPTION_LIST_ID, KEY_VALUE) VALUES (2019, 201, 'old')")
        userDb.execSQL("INSERT INTO ZCOptionsLabel VALUES (2019, 201, 'es', 'Viejo')")
        var processed = 0

        val failures = SyncStepHelper.downloadOptionLists("alice", "alice-pass-1", "https://" + server.serverName(),
            listOf(201L, 202L), object : ProcessingCallback { override fun processingComplete() { processed++ } },
            File(context.filesDir, "media"), File(context.cacheDir, "images"), userDb, database("company.db"))

        assertEquals(emptyMap<Long, Any>(), failures)
        assertEquals(listOf("201 condition 1 1", "202 hazards 2 1"),
            rows(userDb, "SELECT OPTION_LIST_ID || ' ' || NAME || ' ' || VERSION || ' ' || STRUCTURE_STATUS FROM ZCOptionList ORDER BY 1"))
        assertEquals(listOf("201 good,fair,poor", "202 electrical,trip,chemical,fire"),
            rows(userDb, "SELECT OPTION_LIST_ID || ' ' || group_concat(KEY_VALUE) FROM " +
                "(SELECT * FROM ZCOptions ORDER BY OPTION_LIST_ID, SORT_ORDER) GROUP BY OPTION_LIST_ID"))
        assertEquals(listOf("2012 es Regular"), rows(userDb, "SELECT OPTION_ID || ' ' || LANG_CODE || ' ' || LABEL FROM ZCOptionsLabel"))
        assertEquals(2, processed)
    }

    private fun database(name: String, vararg schema: String): SQLiteDatabase =
        object : SQLiteOpenHelper(context, name, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = schema.forEach { db.execSQL(it) }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.getWritableDatabase("key")

    private fun rows(db: SQLiteDatabase, sql: String): List<String> = db.rawQuery(sql, arrayOf<String>()).use {
        generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }
}

// The option tables of the app's database (core/database/DatabaseHelper.java after its upgrades)
private val OPTION_SCHEMA = arrayOf(
    "CREATE TABLE ZCOptionList (OPTION_LIST_ID integer primary key, NAME text, VERSION integer, CREATED_DATE real, " +
        "CREATED_BY text, MODIFIED_DATE real, MODIFIED_BY text, IS_DOWNLOADABLE integer, REFERENCE_ID text, " +
        "OPTION_ICONS_URL text, STRUCTURE_STATUS integer)",
    "CREATE TABLE ZCOptions (OPTION_ID integer primary key, OPTION_LIST_ID integer, KEY_VALUE text, LABEL text, " +
        "SORT_ORDER integer, CONDITION_VALUE text, JUMP_OPTION_LIST_ID integer, JUMP_OPTION_LIST_INDEX integer, ICON blob)",
    "CREATE TABLE ZCOptionsLabel (OPTION_ID integer NOT NULL, OPTION_LIST_ID integer NOT NULL, LANG_CODE text NOT NULL, " +
        "LABEL text, PRIMARY KEY (OPTION_LIST_ID, OPTION_ID, LANG_CODE))"
)
