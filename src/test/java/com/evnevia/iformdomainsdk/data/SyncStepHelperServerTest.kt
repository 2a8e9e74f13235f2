/*
 * Runs SyncStepHelper's jobs end to end over HTTPS against one FormServer per class. These cover
 * login and logout, pages and elements, option lists, record upload, assigned and lookup record
 * download, users, and the remote-wipe handshake. startServer must run first: it writes an edited
 * copy of the seed JSON, starts the server on a free port from that copy, and points the JVM trust
 * store at the server's certificate store. initSdk then marks the active network as having
 * internet and calls Iform.init before every test. Tests that touch storage open new SQLCipher
 * databases through database() from the schema arrays at the end, and read results back as strings
 * through rows(); tests that work on records first download the pages, and where needed the option
 * lists, those records refer to.
 */
package com.evnevia.iformdomainsdk.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.syncstep.UsersResponse
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import androidx.exifinterface.media.ExifInterface
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.data.retrofit.RetrofitClient
import com.evnevia.iformdomainsdk.domain.repository.AssignedRecordCallback
import com.evnevia.iformdomainsdk.domain.repository.LookupCallback
import com.evnevia.iformdomainsdk.domain.repository.ProcessingCallback
import com.evnevia.iformdomainsdk.domain.repository.RecordUploadCallback
import com.evnevia.iformdomainsdk.domain.repository.TotalToProcessCallback
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import formserver.FormServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import net.sqlcipher.database.SQLiteDatabase
import okhttp3.Request
import net.sqlcipher.database.SQLiteOpenHelper
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * SDK jobs as the app runs them (SyncStepHelper with username, password, "https://" + server name)
 * against the form server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's JDK TLS server runs in this JVM
class SyncStepHelperServerTest {

    /**
     * One server is shared by every test in the class; startServer assigns it before any test runs
     * and stopServer stops it after the last one.
     */
    companion object {
        private lateinit var server: FormServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The seed with page 102 grown to 250 elements, so elements come in pages of 100 by
            // Total-Count.
            val work = Files.createTempDirectory("sdk-data-server")
            // The seed is parsed into a mutable Gson tree and edited in memory; only the copy
            // written to the temporary work directory is served, so the seed file on disk stays
            // unchanged.
            val seed = JsonParser.parseString(String(Files.readAllBytes(seedPath()))).asJsonObject
            // page() returns the page object inside this same tree, so adding to its elements
            // array changes what is written out below.
            val elements = page(seed, 102)["elements"].asJsonArray
            // Adds ids 5001 to 5247 with sort orders 11 to 257; the seed's own 3 elements plus
            // these 247 make the 250 the pages test expects, which at 100 per page means pages of
            // 100, 100 and 50.
            for (i in 1..247) {
                elements.add(JsonObject().apply {
                    addProperty("id", 5000 + i); addProperty("name", "extra_$i"); addProperty("label", "Extra $i")
                    addProperty("data_type", 1); addProperty("sort_order", 10 + i)
                })
            }
            // Page 104's icon is one that the server does not have.
            val port = java.net.ServerSocket(0).use { it.localPort }
            // The port comes from a socket the OS bound and that was closed right away; the same
            // number goes into this icon URL and into FormServer.start, so the icon is requested
            // from this server, which has no such file, and page 104's icon download fails in
            // aPageWhoseIconFailsIsSavedAndReportedUnderItsId.
            page(seed, 104).addProperty("icon", "https://localhost:$port/exzact/media/missing-icon.png")
            // The edited tree is written as seed.json in the work directory, and FormServer.start
            // is given that path rather than the original.
            Files.write(work.resolve("seed.json"), seed.toString().toByteArray())
            // The keys directory beside the original seed is copied next to the written seed.json,
            // so the work directory holds the same keys beside its seed.
            seedPath().parent.resolve("keys").toFile().copyRecursively(work.resolve("keys").toFile())
            // The server keeps its own files under work/server and listens on the port already
            // written into the icon URL.
            server = FormServer.start(port, work.resolve("server"), work.resolve("seed.json"))
            // These JVM-wide properties make the JDK's default TLS setup trust the server's
            // certificate; the JDK reads them when its default SSL context is first created, so
            // they are set here, before any test makes an HTTPS call.
            System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString())
            System.setProperty("javax.net.ssl.trustStorePassword", FormServer.TRUST_STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", FormServer.TRUST_STORE_TYPE)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()

        /**
         * Walks up from the working directory to the first ancestor that holds
         * stubs/server/seed.json, so the seed is found whichever directory the tests run from; if
         * no ancestor has it, dir ends as null, File(null, child) gives the bare relative path,
         * and the read in startServer fails.
         */
        private fun seedPath(): Path {
            var dir: File? = File("").absoluteFile
            while (dir != null && !File(dir, "stubs/server/seed.json").exists()) dir = dir.parentFile
            return File(dir, "stubs/server/seed.json").toPath()
        }

        /**
         * Finds a seed page by id; first() throws NoSuchElementException when no page has that id,
         * which stops startServer.
         */
        private fun page(seed: JsonObject, id: Long) =
            seed["pages"].asJsonArray.map { it.asJsonObject }.first { it["id"].asLong == id }
    }

    /**
     * The Robolectric application supplies the system services, files directory, package name and
     * database location used below.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test: the shadow ConnectivityManager is set to report internet capability
     * on the active network, and Iform.init is called only after that.
     */
    @Before
    fun initSdk() {
        // The device is online: its active network has internet capability
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        Iform.init(context)
    }

    /**
     * Shared by the login tests; its device id is the same one later passed to uploadRecords and
     * to LogoutParams.
     */
    private fun loginParams() = LoginParams("device-0001", "Robolectric", "15", "Forms", "1.0", "")

    @Test
    fun loginGetsATokenThenPostsTheDeviceLogin() = runBlocking {
        val result = SyncStepHelper.login(loginParams(), "alice", "alice-pass-1", "https://" + server.serverName())
        assertEquals(LocalResponse.Success(true), result)
    }

    @Test
    fun loginWithAWrongPasswordGivesTheInvalidCredentialsCode() = runBlocking {
        val result = SyncStepHelper.login(loginParams(), "alice", "wrong", "https://" + server.serverName())
        // The cast throws ClassCastException if login returned a Success, which fails the test
        // before the code is compared.
        assertEquals(LocalResponse.Failure.INVALID_USERNAME_PASSWORD, (result as LocalResponse.Failure).errorCode)
    }

    @Test
    fun pagesAndElementsAreSavedWithElementsPagedByTotalCount() = runBlocking {
        // The spread operator passes each schema statement as its own vararg argument to
        // database().
        val db = database("user.db", *USER_SCHEMA)
        var processed = 0
        // Downloads pages 101 and 102 into the user database; the company database is created with
        // no tables at all, and the callback only counts its calls.
        val failures = SyncStepHelper.downloadPagesAndElements(
            "alice", "alice-pass-1", "https://" + server.serverName(), context.packageName,
            listOf(101L, 102L), emptyList(), false,
            object : ProcessingCallback { override fun processingComplete() { processed++ } },
            File(context.filesDir, "attachments"), File(context.filesDir, "media"), db, database("company.db")
        )

        // The result maps a page id to that page's failures, so an empty map means no page
        // reported any.
        assertEquals(emptyMap<Long, List<LocalResponse.Failure>>(), failures)
        assertEquals(listOf("101 site_inspection 4", "102 inspection_item 2"),
            rows(db, "select ID || ' ' || NAME || ' ' || VERSION from ZCPage order by ID"))
        // 250 rows for page 102 show that every element page was fetched and saved, not only the
        // first 100.
        assertEquals(listOf("101 14", "102 250"),
            rows(db, "select PAGE_ID || ' ' || count(*) from ZCElement group by PAGE_ID order by PAGE_ID"))
        // Element 5247, the last one added in startServer, is stored with its own label.
        assertEquals(listOf("Extra 247"), rows(db, "select LABEL from ZCElement where ID = 5247"))
        // processingComplete must fire at least once; the exact count is not checked.
        assertTrue(processed > 0)
    }

    @Test
    fun aPageWhoseIconFailsIsSavedAndReportedUnderItsId() = runBlocking {
        val db = database("icon.db", *USER_SCHEMA)
        val failures = SyncStepHelper.downloadPagesAndElements(
            "alice", "alice-pass-1", "https://" + server.serverName(), context.packageName,
            listOf(104L), emptyList(), false, object : ProcessingCallback { override fun processingComplete() {} },
            File(context.filesDir, "attachments"), File(context.filesDir, "media"), db, database("icon-company.db")
        )

        // Only page 104 is in the failure map, and that is the key under which the icon failure
        // appears.
        assertEquals(setOf(104L), failures.keys)
        // Page 104 is still stored, with VERSION -1, together with its 2 elements; the inner count
        // covers all of ZCElement, which in this database holds only page 104's rows.
        assertEquals(listOf("104 -1 2"), rows(db, "select ID || ' ' || VERSION || ' ' || (select count(*) from ZCElement) from ZCPage"))
    }

    @Test
    fun optionListsAndOptionsAreSavedWithTheirOwnDates() = runBlocking {
        val db = database("options.db", *OPTION_SCHEMA)
        // Option lists 201 and 202 are fetched into a database that holds only the option tables,
        // with an empty company database.
        val failures = SyncStepHelper.downloadOptionLists(
            "alice", "alice-pass-1", "https://" + server.serverName(), listOf(201L, 202L),
            object : ProcessingCallback { override fun processingComplete() {} },
            File(context.filesDir, "attachments"), File(context.filesDir, "media"), db, database("company2.db")
        )

        assertEquals(emptyMap<Long, List<LocalResponse.Failure>>(), failures)
        // hazards: created 2024-01-10 09:00:00, modified 2024-02-10 09:00:00 (UTC), stored in epoch seconds
        assertEquals(listOf("202 1704877200 1707555600 1"),
            rows(db, "select OPTION_LIST_ID || ' ' || CAST(CREATED_DATE AS INTEGER) || ' ' || " +
                "CAST(MODIFIED_DATE AS INTEGER) || ' ' || STRUCTURE_STATUS from ZCOptionList where OPTION_LIST_ID = 202"))
        // Each list's options are stored under its id, 3 for list 201 and 4 for list 202; "order
        // by 1" sorts by the first result column.
        assertEquals(listOf("201 3", "202 4"),
            rows(db, "select OPTION_LIST_ID || ' ' || count(*) from ZCOptions group by OPTION_LIST_ID order by 1"))
        // ZCOptionsLabel ends with exactly one row, the es label of option 2012.
        assertEquals(listOf("2012 es Regular"), rows(db, "select OPTION_ID || ' ' || LANG_CODE || ' ' || LABEL from ZCOptionsLabel"))
    }

    @Test
    fun offlineDeviceFailsWithTheNetworkErrorCode() = runBlocking {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // An empty capability set leaves the active network without internet; since initSdk
        // already ran Iform.init while online, this test passes only if connectivity is checked
        // when login is called.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())

        val result = SyncStepHelper.login(loginParams(), "alice", "alice-pass-1", "https://" + server.serverName())

        assertEquals(LocalResponse.Failure.NETWORK_ERROR, (result as LocalResponse.Failure).errorCode)
    }

    /**
     * NATIVE graphics mode makes Robolectric use real Android graphics, so the bitmap below has
     * real pixels and encodes to an actual PNG, and the downloaded photo can be decoded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aReadyRecordIsUploadedWithItsPhotoAndGetsItsServerId() = runBlocking {
        // From the next line on, this local string hides the companion's server; inside its own
        // initializer, server still means the FormServer.
        val server = "https://" + server.serverName()
        // The two schema arrays are joined so that the page tables and the record tables live in
        // one database.
        val db = database("upload.db", *(USER_SCHEMA + RECORD_SCHEMA))
        // The company database has only a company-info table with an RSA_PUB_KEY column, and no
        // row is inserted into it.
        val companyDb = database("upload-company.db", "CREATE TABLE ZCCompanyInfo (ID INTEGER PRIMARY KEY, RSA_PUB_KEY TEXT)")
        val noCallback = object : ProcessingCallback { override fun processingComplete() {} }
        // Page 101 and its elements are downloaded first, so the record's page and element ids
        // exist locally.
        SyncStepHelper.downloadPagesAndElements("alice", "alice-pass-1", server, context.packageName, listOf(101L),
            emptyList(), false, noCallback, File(context.filesDir, "attachments"), File(context.filesDir, "media"), db, companyDb)
        // A record filled on site_inspection: customer_name (text), visit_count (number)
        db.execSQL("INSERT INTO ZCDataRecord (ID, PAGE_ID, CREATED_DATE, MODIFIED_DATE, UPLOADSTATUS, IS_DRAFT, " +
            "CREATED_LOCATION, MODIFIED_LOCATION, PARENT_ID, PARENT_SERVER_ID, PARENT_ELEMENT_ID, SERVER_ID, IS_LOOKUP) " +
            "VALUES (7, 101, 1700000000, 1700000100, 0, 0, '', '', 0, 0, 0, 0, 0)")
        // The text goes in VALUE_TXT and the number 3 in VALUE_NUM, with the other column left
        // NULL; the server later returns them as "Acme Ltd" and 3.
        db.execSQL("INSERT INTO ZCDataField (PAGE_ID, ELEMENT_ID, RECORD_ID, FIELD_TYPE, VALUE_TXT, VALUE_NUM) " +
            "VALUES (101, 1001, 7, 1, 'Acme Ltd', NULL), (101, 1002, 7, 2, NULL, 3)")
        // and site_photo (a photo with its EXIF metadata), kept as media/media_<datafield id>
        db.execSQL("INSERT INTO ZCDataField (ID, PAGE_ID, ELEMENT_ID, RECORD_ID, FIELD_TYPE, VALUE_TXT) " +
            "VALUES (30, 101, 1007, 7, 10, '{\"json\":{\"Make\":\"Acme Cam\"}}')")
        // The media directory may not exist yet, and opening an output stream on a file in a
        // missing directory throws FileNotFoundException.
        File(context.filesDir, "media").mkdirs()
        // The name media_30 carries the field id 30 from the insert above; the image is a 40 by 30
        // solid red PNG written by Bitmap.compress, so the Make tag checked later comes from the
        // field's JSON, not from the file.
        File(context.filesDir, "media/media_30").outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // -1 is a starting value the total callback must overwrite; uploaded counts uploadComplete
        // calls.
        var total = -1
        var uploaded = 0

        // uploadRecords gets the user and company databases, the media directory and the device
        // id; the callbacks record the total and count the completions.
        val failures = SyncStepHelper.uploadRecords("alice", "alice-pass-1", server, db, companyDb,
            File(context.filesDir, "media"), "device-0001", false,
            object : TotalToProcessCallback { override fun total(count: Int) { total = count } },
            object : RecordUploadCallback {
                // A no-op here, so no media file is removed whatever the job asks for.
                override fun callDeleteMediaIfAny(datafieldId: Long, dataType: Long) {}
                override fun uploadComplete() { uploaded++ }
            })

        assertEquals(emptyList<LocalResponse.Failure>(), failures)
        // Exactly one record was counted for processing, and exactly one upload completed.
        assertEquals(1 to 1, total to uploaded)
        // The query yields one "serverId status" string; single() fails the test if record 7 is
        // missing or duplicated, and the split turns both parts into Longs.
        val (serverId, status) = rows(db, "select SERVER_ID || ' ' || UPLOADSTATUS from ZCDataRecord where ID = 7")
            .single().split(" ").map { it.toLong() }
        // UPLOADSTATUS goes from the 0 it was inserted with to 100 after the upload.
        assertEquals(100L, status)
        // The test fetches its own token through the same RetrofitClient and ApiEndpoints, with
        // the client id and secret strings passed as they stand, so it can read the record back
        // from the server.
        val endpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val token = endpoints.getAccessToken("password", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "alice", "alice-pass-1")
            .body()!!.accessToken
        // The record is read back by page 101 and the server id that the upload stored; its JSON
        // is keyed by element name.
        val onServer = endpoints.getRecord("Bearer $token", 101, serverId).body()!!
        assertEquals("Acme Ltd" to 3, onServer["customer_name"].asString to onServer["visit_count"].asInt)
        // The photo went up as a JPEG carrying its metadata
        val photo = RetrofitClient.getHttpClient().newCall(Request.Builder().url(onServer["site_photo"].asString).build())
            .execute().body!!.bytes()
        // The photo URL from the server's record is fetched with the SDK's shared OkHttp client; a
        // Make tag equal to the one in the field's JSON shows the upload wrote that metadata into
        // the JPEG.
        assertEquals("Acme Cam", ExifInterface(photo.inputStream()).getAttribute(ExifInterface.TAG_MAKE))
        // The decoded height is still 30, the height of the bitmap written above.
        assertEquals(30, BitmapFactory.decodeByteArray(photo, 0, photo.size).height)
    }

    @Test
    fun assignedRecordIsDownloadedWithItsFieldsByElementType() = runBlocking {
        val server = "https://" + server.serverName()
        // All three schema arrays go into one database, since assigned records need pages,
        // elements and option lists alongside the record tables.
        val db = database("assigned.db", *(USER_SCHEMA + RECORD_SCHEMA + OPTION_SCHEMA))
        val companyDb = database("assigned-company.db", "CREATE TABLE ZCCompanyInfo (ID INTEGER PRIMARY KEY, RSA_PUB_KEY TEXT)")
        val media = File(context.filesDir, "media")
        // Page 101 is downloaded before any of its records.
        SyncStepHelper.downloadPagesAndElements("alice", "alice-pass-1", server, context.packageName, listOf(101L),
            emptyList(), false, object : ProcessingCallback { override fun processingComplete() {} },
            File(context.filesDir, "attachments"), media, db, companyDb)
        // Option lists 201 and 202 come next, before the records that use them.
        SyncStepHelper.downloadOptionLists("alice", "alice-pass-1", server, listOf(201L, 202L),
            object : ProcessingCallback { override fun processingComplete() {} }, File(context.filesDir, "attachments"), media, db, companyDb)
        val endpoints = RetrofitClient.getRetrofitClient(server).create(ApiEndpoints::class.java)
        val token = endpoints.getAccessToken("password", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "alice", "alice-pass-1").body()!!
        // The user's header is fetched with the token's userInfo.id and supplies the record
        // assignments; the !! fails the test if the server sent none.
        val assignments = endpoints.getHeaderForUser("Bearer " + token.accessToken, token.userInfo.id).body()!!.recordAssignments!!
        var processed = 0

        // Only recordProcessed is counted; totalDownloads is ignored.
        val result = SyncStepHelper.downloadAssignedRecords("alice", "alice-pass-1", server,
            object : AssignedRecordCallback {
                override fun totalDownloads(count: Int) {}
                override fun recordProcessed() { processed++ }
            }, db, companyDb, media, context.packageName, assignments)

        assertEquals(emptyList<LocalResponse.Failure>(), result.errors)
        // The result lists the assignment ids handled, here only 61.
        assertEquals(listOf(61L), result.allAssignmentIds)
        // One record is stored, on page 101 with server id 8001 and IS_LOOKUP 0. In the field rows
        // below, text sits in VALUE_TXT, element 1002's number is read back from the REAL column
        // as 2.0, and element 1006's choices are a JSON object in VALUE_TXT; ifnull turns the
        // unused column into an empty string so that no row reads NULL.
        assertEquals(listOf("101 8001 0"), rows(db, "select PAGE_ID || ' ' || SERVER_ID || ' ' || IS_LOOKUP from ZCDataRecord"))
        // Option keys are kept only once their option list is on the device (downloaded first, as the app does)
        assertEquals(listOf("1001 Acme Tools ", "1002  2.0", "1005 fair ", "1006 {\"json\":{\"trip\":true,\"electrical\":true}} "),
            rows(db, "select ELEMENT_ID || ' ' || ifnull(VALUE_TXT, '') || ' ' || ifnull(VALUE_NUM, '') from ZCDataField " +
                "where ELEMENT_ID in (1001, 1002, 1005, 1006) order by ELEMENT_ID"))
        // Exactly one recordProcessed call for the one assigned record.
        assertEquals(1, processed)
    }

    @Test
    fun lookupHeaderListsTheNewRecordsAndTheyAreSavedAsLookups() = runBlocking {
        val server = "https://" + server.serverName()
        val db = database("lookup.db", *(USER_SCHEMA + RECORD_SCHEMA + OPTION_SCHEMA))
        val companyDb = database("lookup-company.db", "CREATE TABLE ZCCompanyInfo (ID INTEGER PRIMARY KEY, RSA_PUB_KEY TEXT)")
        val media = File(context.filesDir, "media")
        // Page 103 goes in both list arguments; the records later downloaded for it are stored
        // with IS_LOOKUP 1.
        SyncStepHelper.downloadPagesAndElements("alice", "alice-pass-1", server, context.packageName, listOf(103L),
            listOf(103L), false, object : ProcessingCallback { override fun processingComplete() {} },
            File(context.filesDir, "attachments"), media, db, companyDb)

        // downloadLookupHeader takes the page ids and the user database and returns
        // apiDownloadData as pairs of a page id and its server record ids.
        val header = SyncStepHelper.downloadLookupHeader(listOf(103L), "alice", "alice-pass-1", server, db)
        // The ids are sorted so that the check does not depend on the order in which the server
        // lists them.
        assertEquals(listOf(103L to listOf(7001L, 7002L, 7003L)), header.apiDownloadData.map { it.first to it.second.sorted() })
        // The pairs go straight into downloadLookupRecords; the count of records to delete passed
        // to the callback is ignored.
        val failures = SyncStepHelper.downloadLookupRecords("alice", "alice-pass-1", server, header.apiDownloadData,
            db, companyDb, media, context.packageName, object : LookupCallback { override fun processingComplete(totalRecordsToDelete: Int) {} })

        assertEquals(emptyList<LocalResponse.Failure>(), failures)
        // Each lookup record is stored with IS_LOOKUP 1 and the server's modified time in epoch
        // seconds; 7002 and 7003 share the same time.
        assertEquals(listOf("7001 1 1705744800", "7002 1 1705831200", "7003 1 1705831200"),
            rows(db, "select SERVER_ID || ' ' || IS_LOOKUP || ' ' || CAST(MODIFIED_DATE AS INTEGER) from ZCDataRecord order by SERVER_ID"))
        // Record 7002's field values are joined in element order, text where present and the
        // number otherwise; the number comes last and is read back from the REAL column as 1002.0.
        assertEquals(listOf("Birch Bakery Riverside 1002.0"), rows(db, "select group_concat(ifnull(VALUE_TXT, VALUE_NUM), ' ') " +
            "from (select f.* from ZCDataField f join ZCDataRecord r on r.ID = f.RECORD_ID where r.SERVER_ID = 7002 order by f.ELEMENT_ID)"))
        // Nothing newer on the server now
        assertEquals(emptyList<Long>(), SyncStepHelper.downloadLookupHeader(listOf(103L), "alice", "alice-pass-1", server, db)
            .apiDownloadData.flatMap { it.second })
    }

    @Test
    fun usersAreSavedWithTheCurrentUsersVersionOnly() = runBlocking {
        // The user table is defined inline, with VERSION defaulting to -1.
        val db = database("users.db", "CREATE TABLE ZCUser (ID integer primary key, USERNAME text NOT NULL, " +
            "PROFILE_ID integer NOT NULL, IS_ACTIVE integer NOT NULL, HEARTBEAT text, IS_GROUP INTEGER, FIRSTNAME TEXT, " +
            "LASTNAME TEXT, EMAIL TEXT, VERSION INTEGER Default -1)")

        val result = SyncStepHelper.downloadUsers("alice", "alice-pass-1", "https://" + server.serverName(),
            5L, 11L, 2, listOf(11L, 12L), emptyList(), db)

        assertEquals(UsersResponse.Success(2), result)
        // Both users get PROFILE_ID 5, matching the 5L argument; only user 11, matching the 11L
        // argument, gets VERSION 2 from the argument after it, while user 12 keeps the column
        // default -1.
        assertEquals(listOf("11 alice 5 2 Alice", "12 bob 5 -1 Bob"),
            rows(db, "select ID || ' ' || USERNAME || ' ' || PROFILE_ID || ' ' || VERSION || ' ' || FIRSTNAME from ZCUser order by ID"))
    }

    @Test
    fun logoutPostsTheDeviceLogout() = runBlocking {
        val server = "https://" + server.serverName()
        // A login with the same device id comes first; the logout is then sent for device-0001.
        assertEquals(LocalResponse.Success(true), SyncStepHelper.login(loginParams(), "alice", "alice-pass-1", server))

        assertEquals(LocalResponse.Success(true),
            SyncStepHelper.logout(LogoutParams("device-0001"), "alice", "alice-pass-1", server))
    }

    @Test
    fun deviceFlaggedForWipeIsRefusedUntilTheWipeIsConfirmed() = runBlocking {
        val server = "https://" + server.serverName()
        val wiped = LoginParams("WIPE-DEVICE-0001", "Robolectric", "15", "Forms", "1.0", "")
        val refused = SyncStepHelper.login(wiped, "bob", "bob-pass-2", server)
        // The first login for this device is refused with PERFORM_REMOTE_WIPE.
        assertEquals(LocalResponse.Failure.PERFORM_REMOTE_WIPE, (refused as LocalResponse.Failure).errorCode)

        // confirmRemoteWipe takes the credentials, the server and the device id, and must succeed
        // before the second login is tried.
        assertTrue(SyncStepHelper.confirmRemoteWipe("bob", "bob-pass-2", server, "WIPE-DEVICE-0001") is LocalResponse.Success)

        // The retry uses the same params with only userId set to null, and must now succeed.
        assertEquals(LocalResponse.Success(true),
            SyncStepHelper.login(wiped.copy(userId = null), "bob", "bob-pass-2", server))
    }

    /**
     * Opens or creates the named SQLCipher database at version 1 with the passphrase "key".
     * onCreate runs the given statements only when the file is new, so a file with an existing
     * name would keep its old tables; each test here uses a different name. With no statements, as
     * for most company databases, the file holds no tables at all.
     */
    private fun database(name: String, vararg schema: String): SQLiteDatabase =
        object : SQLiteOpenHelper(context, name, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = schema.forEach { db.execSQL(it) }
            // The version is always 1, so this is never called.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.getWritableDatabase("key")

    /**
     * Reads column 0 of every row as a string; generateSequence stops at the first null, so a NULL
     * in that column ends the list early, which is why the queries wrap nullable values in ifnull
     * (in SQLite, || with NULL gives NULL).
     */
    private fun rows(db: SQLiteDatabase, sql: String): List<String> = db.rawQuery(sql, arrayOf<String>()).use {
        generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }
}

// The page and element tables of the app's database (core/database/DatabaseHelper.java after its upgrades)
private val USER_SCHEMA = arrayOf(
    "CREATE TABLE ZCPage (ID integer PRIMARY KEY, NAME text, DESCRIPTION text, VERSION integer, CREATED_DATE real, " +
        "CREATED_BY text, MODIFIED_DATE real, MODIFIED_BY text, IS_DISABLED integer, REFERENCE_ID_1 text, " +
        "REFERENCE_ID_2 text, REFERENCE_ID_3 text, REFERENCE_ID_4 text, REFERENCE_ID_5 text, IS_LOCKED integer, " +
        "ICON BLOB, SORT_ORDER INTEGER, LABEL TEXT, IS_SUB INTEGER, LAST_RECORD_DATE REAL, PAGE_JAVASCRIPT text, " +
        "IS_LOOKUP INTEGER, LABEL_ICONS_URL text, PAGE_TYPE integer, STRUCTURE_STATUS INTEGER)",
    "CREATE TABLE ZCElement (ID integer PRIMARY KEY, PAGE_ID integer, NAME text, DESCRIPTION text, VERSION integer, " +
        "CREATED_DATE real, CREATED_BY text, MODIFIED_DATE real, MODIFIED_BY text, COLUMN_NAME text, DATA_TYPE integer, " +
        "DATA_SIZE integer, WIDGET_TYPE text, LABEL text, UNIT_OF_MEASUREMENT text, SORT_ORDER integer, " +
        "OPTION_LIST_ID integer, DEFAULT_VALUE text, LOW_VALUE text, HIGH_VALUE text, IS_NOTABLE integer, " +
        "IS_REQUIRED integer, IS_CONDITIONAL integer, CONDITIONAL_ELEMENT_ID integer, CONDITION_VALUE text, " +
        "IS_SERVER_VALIDATE integer, CLIENT_VALIDATION text, IS_DISABLED integer, REFERENCE_ID_1 text, " +
        "REFERENCE_ID_2 text, REFERENCE_ID_3 text, REFERENCE_ID_4 text, REFERENCE_ID_5 text, DYNAMIC_VALUE TEXT, " +
        "ATTACHMENT_LINK TEXT, IS_READONLY INTEGER, VALIDATION_MESSAGE TEXT, SMART_TBL_SEARCH text, " +
        "SMART_TBL_SEARCH_COL text, IS_ENCRYPT text, IS_HIDE_TYPING text, LABEL_ICON BLOB, ON_CHANGE text, " +
        "IS_ACTION integer, KEYBOARD_TYPE integer, DYNAMIC_LABEL text)",
    "CREATE TABLE ZCElementDependency (PARENT_ELEMENT_ID INTEGER NOT NULL, NOTIFY_ELEMENT_ID INTEGER NOT NULL)",
    "CREATE TABLE ZCPageLabel (PAGE_ID integer NOT NULL, LANG_CODE text NOT NULL, LABEL text, PRIMARY KEY (PAGE_ID, LANG_CODE))",
    "CREATE TABLE ZCElementLabel (PAGE_ID integer NOT NULL, ELEMENT_ID integer NOT NULL, LANG_CODE text NOT NULL, " +
        "LABEL text, CONDITION text, PRIMARY KEY (PAGE_ID, ELEMENT_ID, LANG_CODE))",
    "CREATE TABLE ZCElementAttribute (PAGE_ID INTEGER, ELEMENT_ID INTEGER, ATTRIBUTES TEXT, PRIMARY KEY (PAGE_ID, ELEMENT_ID))",
    "CREATE TABLE ZCPageAttribute (PAGE_ID INTEGER, ATTRIBUTES TEXT, PRIMARY KEY (PAGE_ID))"
)

// The option list tables of the app's database (DatabaseHelper.java after its upgrades)
private val OPTION_SCHEMA = arrayOf(
    "CREATE TABLE ZCOptionList (OPTION_LIST_ID integer primary key, NAME text, VERSION integer, IS_LOCKED integer, " +
        "CREATED_DATE real, CREATED_BY text, MODIFIED_DATE real, MODIFIED_BY text, IS_DOWNLOADABLE integer, " +
        "REFERENCE_ID text, OPTION_ICONS_URL text, STRUCTURE_STATUS INTEGER)",
    "CREATE TABLE ZCOptions (OPTION_ID integer primary key, OPTION_LIST_ID integer, KEY_VALUE text, LABEL text, " +
        "SORT_ORDER integer, IS_DISABLED integer, CONDITION_VALUE text, JUMP_OPTION_LIST_ID INTEGER, " +
        "JUMP_OPTION_LIST_INDEX INTEGER, ICON BLOB)",
    "CREATE TABLE ZCOptionsLabel (OPTION_ID integer NOT NULL, OPTION_LIST_ID integer NOT NULL, LANG_CODE text NOT NULL, " +
        "LABEL text, PRIMARY KEY(OPTION_LIST_ID, OPTION_ID, LANG_CODE))"
)

// The record tables of the app's database (DatabaseHelper.java after its upgrades)
private val RECORD_SCHEMA = arrayOf(
    "CREATE TABLE ZCDataRecord (ID INTEGER PRIMARY KEY NOT NULL, PAGE_ID INTEGER, CREATED_DATE real, MODIFIED_DATE real, " +
        "NAME TEXT, UPLOADSTATUS INTEGER, IS_DRAFT INTEGER, CREATED_LOCATION TEXT, MODIFIED_LOCATION TEXT, " +
        "PARENT_ID INTEGER, PARENT_SERVER_ID INTEGER, PARENT_ELEMENT_ID INTEGER, SERVER_ID INTEGER, " +
        "IS_FROM_SERVER INTEGER, IS_LOOKUP INTEGER, PAGE_JAVASCRIPT text, JAVASCRIPT_STATE TEXT)",
    "CREATE TABLE ZCDataField (ID INTEGER PRIMARY KEY NOT NULL, PAGE_ID INTEGER, ELEMENT_ID INTEGER, RECORD_ID INTEGER, " +
        "FIELD_TYPE INTEGER, VALUE_TXT TEXT, VALUE_NUM REAL)",
    "CREATE TABLE ZCDataFieldBlob (DATA_FIELD_ID INTEGER NOT NULL, VALUE_BLOB BLOB, DOWNLOAD_URL TEXT, MEDIA_FILE TEXT)",
    "CREATE TABLE ZCRecordPostProcessing (RECORD_ID INTEGER NOT NULL, ACTION TEXT NOT NULL, " +
        "FOREIGN KEY(RECORD_ID) REFERENCES ZCDataRecord(ID))"
)
