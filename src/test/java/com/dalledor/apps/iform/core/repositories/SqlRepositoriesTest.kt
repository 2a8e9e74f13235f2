/*
 * Runs the SQL-backed repositories and DAOs against the app's data and company-info databases,
 * which are opened before and closed after each test. Rows are inserted directly with
 * ContentValues. They are then read back through RepositoriesObject's page, element and database
 * repositories, CompanyInfoSqliteRepository and SqlCompanyInfoDao. runBlocking lets the tests call
 * suspending repository methods from plain JUnit.
 */
package com.dalledor.apps.iform.core.repositories

import android.content.ContentValues
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.data.ZCDataRecord
import com.dalledor.apps.iform.core.data.ZCLocation
import com.dalledor.apps.iform.core.repositories.companyinfo.SqlCompanyInfoDao
import com.dalledor.apps.iform.core.sdkimplementations.CompanyInfoSqliteRepository
import com.dalledor.apps.iform.core.server.ZCRecordPostProcessing
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The repositories that view models and sync steps read through, on the app's databases.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EMApplication::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // one sandbox with the app's server tests
class SqlRepositoriesTest {

    /**
     * A getter, so each use fetches the current Robolectric application instead of holding one
     * across tests.
     */
    private val app get() = RuntimeEnvironment.getApplication() as EMApplication

    @Before
    fun openDatabase() = app.openDatabase(true)

    @After
    fun closeDatabase() {
        app.closeDatabase()
    }

    @Test
    fun formStructureComesBackInSortOrderWithDatesInSeconds() = runBlocking {
        val db = EMApplication.getWriteableDatabase()
        db.insert("ZCPage", null, ContentValues().apply {
            // CREATED_DATE is stored in seconds, and the page reads it back in milliseconds:
            // 1,700,000,000 becomes 1,700,000,000,000.
            put("ID", 5); put("NAME", "SITE_VISIT"); put("CREATED_DATE", 1_700_000_000L)
        })
        // Element 11 has sort order 2 and element 12 has order 1. They are inserted against their
        // sort order, so the expected order 12, 11 can only come from the query.
        for ((id, order) in listOf(11L to 2, 12L to 1)) {
            db.insert("ZCElement", null, ContentValues().apply {
                put("ID", id); put("PAGE_ID", 5); put("NAME", "e$id"); put("SORT_ORDER", order); put("IS_REQUIRED", 1)
            })
        }

        val page = RepositoriesObject.pageRepository.getPageFromName("SITE_VISIT")
        val elements = RepositoriesObject.elementRepository.getElementsForPage(5)

        assertEquals(5L, page.primaryKey)
        assertEquals(1_700_000_000_000L, page.createdDate.time)
        assertEquals(listOf(12L, 11L), elements.map { it.primaryKey })
        // An IS_REQUIRED value of 1 reads back as true.
        assertTrue(elements[0].isRequired)
        assertEquals(11L, RepositoriesObject.elementRepository.getElementIdFromElementName("e11", 5))
    }

    @Test
    fun wipeRemovesRecordsThatWaitForPostProcessing() = runBlocking {
        val record = ZCDataRecord(-1L)
        record.insertIntoDatabase()
        record.setCreatedLocation(ZCLocation())
        record.save()
        // Adds a post-processing entry for the record, so the wipe has a dependent row as well as
        // the record itself.
        ZCRecordPostProcessing.insertRecordPostProcessingForRecordId(
            record.primaryKey, ZCRecordPostProcessing.ACTION_SERVER_POST_PROCESSING
        )

        RepositoriesObject.databaseRepository.emptyDatabase()

        // After emptyDatabase, the record table must have no rows.
        EMApplication.getDatabase().rawQuery("SELECT COUNT(*) FROM ZCDataRecord", null).use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
    }

    @Test
    fun companyInfoStepReadsTheStoredRowAndBareKey() = runBlocking {
        val companyDb = EMApplication.getCompanyInfoWritableDatabase()
        // The table is emptied first, so the repository can only read the row inserted here.
        companyDb.delete("ZCCompanyInfo", null, null)
        companyDb.insert("ZCCompanyInfo", null, ContentValues().apply {
            put("ID", 1); put("PROFILE_ID", 42); put("NAME", "Acme"); put("VERSION", 3); put("TITLE", "Acme forms")
            for (color in listOf("BASE_COLOR", "TOP_TEXT_COLOR", "TEXT_COLOR", "TEXT_HL_COLOR", "BUTTON_TEXT_COLOR")) {
                put(color, "#336699")
            }
            // The key is stored as PEM text. getRsaKey returns only its body, with the header and
            // footer lines dropped and the line breaks removed, as the expected value shows.
            put("RSA_PUB_KEY", "-----BEGIN PUBLIC KEY-----\nMIIB\nIjAN\n-----END PUBLIC KEY-----")
        })
        val repository = CompanyInfoSqliteRepository()

        val info = repository.get(Unit)

        // A successful read wraps the company info, and profileId comes from the PROFILE_ID
        // column.
        assertEquals(42L, (info as LocalResponse.Success).data.profileId)
        assertEquals("MIIBIjAN", repository.getRsaKey())
    }

    @Test
    fun companyInfoWithUnsetFieldsEqualsItsOwnReadAndSavesItsFailCount() = runBlocking {
        val companyDb = EMApplication.getCompanyInfoWritableDatabase()
        companyDb.delete("ZCCompanyInfo", null, null)
        // Only ID and NAME are set, leaving every other column null.
        companyDb.insert("ZCCompanyInfo", null, ContentValues().apply { put("ID", 1); put("NAME", "Acme") })
        val dao = SqlCompanyInfoDao()
        // Two separate reads of the same row with unset fields must compare equal.
        assertEquals(dao.getCompanyInfo(), dao.getCompanyInfo())

        // Saving the shared company info with a fail count of 3 must write LOGIN_FAIL_COUNT to row
        // 1.
        ZCCompanyInfo.getNewSharedCompanyInfo().apply { set_loginFailCount(3) }.save()
        companyDb.rawQuery("SELECT LOGIN_FAIL_COUNT FROM ZCCompanyInfo WHERE ID = 1", null).use {
            it.moveToFirst()
            assertEquals(3, it.getInt(0))
        }
    }
}
