/*
 * Runs downloadUserHeader against a FormServer started once for the class, after filling a user
 * database with rows the server still assigns and rows it no longer does. The one test checks both
 * results of the job. The first is the header it returns: pages, option lists, records, users and
 * groups to download, and counts. The second is the pruning and rewriting it does in the user
 * database, read back through rows(). The device is marked online and Iform.init is called inside
 * the test, before the job runs.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evnevia.iformdomainsdk.data.Iform
import com.evnevia.iformdomainsdk.data.SyncStepHelper
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import formserver.FormServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The user header job as the app runs it (SyncStepHelper.downloadUserHeader with the user and the
 * company database) against the form server stand-in and its seed.
 */
@RunWith(RobolectricTestRunner::class)
class UserHeaderSyncTest {

    /**
     * One server is shared by the class, started before and stopped after its tests.
     */
    companion object {
        private lateinit var server: FormServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Port 0 lets the server take any free port; no seed file argument is passed here.
            server = FormServer.start(0, Files.createTempDirectory("sdk-domain-server"))
            // These JVM-wide trust store properties let the JDK's TLS accept the server's
            // certificate, and must be set before the first HTTPS call.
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
    fun headerListsWhatIsNewerOnTheServerAndPrunesWhatIsNoLongerAssigned() = runBlocking {
        // The device is online: its active network has internet capability.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // The active network is given internet capability before Iform.init runs.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        Iform.init(context)
        // This file's USER_SCHEMA keeps only the columns that the header job uses.
        val userDb = database("user.db", *USER_SCHEMA)
        // A single company row, with profile 1001 and version 3, is stored before the job runs.
        val companyDb = database("company.db", "CREATE TABLE ZCCompanyInfo (ID integer primary key, PROFILE_ID integer, VERSION integer)")
        companyDb.execSQL("INSERT INTO ZCCompanyInfo VALUES (1, 1001, 3)")
        // Page 101 and user 11 are current; page 999, user 99 and user page 77 are no longer assigned.
        userDb.execSQL("INSERT INTO ZCPage (ID, VERSION, STRUCTURE_STATUS) VALUES (101, 4, 1), (999, 1, 1)")
        // Element 9991 belongs to page 999, so its removal shows that elements go with their page.
        userDb.execSQL("INSERT INTO ZCElement (ID, PAGE_ID) VALUES (9991, 999)")
        userDb.execSQL("INSERT INTO ZCUser (ID, USERNAME, VERSION) VALUES (11, 'alice', 2), (99, 'gone', 1)")
        userDb.execSQL("INSERT INTO ZCOptionList (OPTION_LIST_ID, VERSION) VALUES (201, 1)")
        userDb.execSQL("INSERT INTO ZCUserPage (ID, USERID, PAGEID) VALUES (77, 11, 999)")

        // The job gets the credentials, the server URL and both databases.
        val result = SyncStepHelper.downloadUserHeader("alice", "alice-pass-1", "https://" + server.serverName(),
            userDb, companyDb)

        // The result's text is the assertion message, so a failure shows what came back.
        assertTrue(result.toString(), result is LocalResponse.Success)
        val header = (result as LocalResponse.Success).data
        assertEquals(PageLists(listOf(101L, 104L, 103L, 102L), listOf(104L, 103L), listOf(104L), listOf(103L), listOf(102L)), header.pageLists)
        assertFalse(header.shouldDownloadCompanyInfo)
        // Only list 202 is listed; list 201 is already stored locally.
        assertEquals(listOf(202L), header.optionListsToDownload)
        // Record id, page id and 0 for a record that is not a lookup; the top-record ids pass through.
        assertEquals(listOf(listOf(8001L, 101L, 0L)), header.recordDownloadList.map { it.take(3) })
        // Carol, and bob through field_team, are on page 101 and not stored yet; the group comes as a user row of its own.
        assertEquals(listOf(13L, 12L, 21L), header.usersToDownload)
        // The group arrives as user 21, with isGroup 1.
        assertEquals(listOf("21 field_team 1"), header.userGroupUsers.map { "${it.id} ${it.username} ${it.isGroup}" })
        assertEquals(Counts(4, 2, 1), header.counts)

        // Page 101 stays, but its STRUCTURE_STATUS goes from 1 to 0; page 999 is deleted.
        assertEquals(listOf("101 0"), rows(userDb, "SELECT ID || ' ' || STRUCTURE_STATUS FROM ZCPage"))
        // Element 9991 is gone along with page 999.
        assertEquals(listOf<String>(), rows(userDb, "SELECT ID FROM ZCElement"))
        // User 99 is removed, and user 11 is kept.
        assertEquals(listOf("11"), rows(userDb, "SELECT ID FROM ZCUser"))
        // User-page row 77 is gone, and the server's rows 41 to 44 are stored instead.
        assertEquals(listOf("41 101", "42 101", "43 71", "44 104"), rows(userDb, "SELECT ID || ' ' || PAGEID FROM ZCUserPage"))
        // The group membership rows for group 21 are written from the server.
        assertEquals(listOf("31 21", "32 21"), rows(userDb, "SELECT ID || ' ' || GROUP_ID FROM ZCUserGroup"))
        assertEquals(listOf("51 101"), rows(userDb, "SELECT ID || ' ' || PAGE_ID FROM ZCPageGroup"))
    }

    /**
     * Creates the named SQLCipher database at version 1 with the passphrase "key" and runs the
     * statements only when the file is new.
     */
    private fun database(name: String, vararg schema: String): SQLiteDatabase =
        object : SQLiteOpenHelper(context, name, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = schema.forEach { db.execSQL(it) }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.getWritableDatabase("key")

    /**
     * Reads column 0 of each row as a string and stops at the first NULL, so queries must not
     * yield NULL there.
     */
    private fun rows(db: SQLiteDatabase, sql: String): List<String> = db.rawQuery(sql, arrayOf<String>()).use {
        generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }
}

// The tables the header job reads and writes, with the columns it uses (core/database/DatabaseHelper.java)
private val USER_SCHEMA = arrayOf(
    "CREATE TABLE ZCPage (ID integer PRIMARY KEY, NAME text, VERSION integer, SORT_ORDER INTEGER, STRUCTURE_STATUS INTEGER)",
    "CREATE TABLE ZCElement (ID integer PRIMARY KEY, PAGE_ID integer)",
    "CREATE TABLE ZCElementDependency (PARENT_ELEMENT_ID INTEGER NOT NULL, NOTIFY_ELEMENT_ID INTEGER NOT NULL)",
    "CREATE TABLE ZCOptionList (OPTION_LIST_ID integer primary key, VERSION integer)",
    "CREATE TABLE ZCUser (ID integer primary key, USERNAME text NOT NULL, PROFILE_ID integer, IS_ACTIVE integer, " +
        "IS_GROUP integer, FIRSTNAME text, LASTNAME text, EMAIL text, VERSION integer, HEARTBEAT text)",
    "CREATE TABLE ZCUserPage (ID integer primary key, USERID integer NOT NULL, PAGEID integer NOT NULL, IS_COLLECT integer, " +
        "IS_VIEW integer, IS_CREATE_TICKET integer, IS_SERVICE_TICKET integer)",
    "CREATE TABLE ZCUserGroup (ID integer NOT NULL, GROUP_ID integer NOT NULL, USER_ID integer NOT NULL, PRIMARY KEY (ID))",
    "CREATE TABLE ZCPageGroup (ID integer NOT NULL, GROUP_ID integer NOT NULL, PAGE_ID integer NOT NULL, PRIMARY KEY (ID))"
)
