/*
 * Reads the state of a page's lookup records from the local ZCDataRecord table.
 * getLookupHeaderParams condenses those records into their newest modification date and two
 * counts, and getClientIds splits their server IDs by that same date. The two record-ID queries
 * map a page, optionally narrowed to given server IDs, to local row IDs. Each method opens its
 * cursors with use, so they are closed even on failure, and no state is kept between calls.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.lookupheader

import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LocalLookupClientIds
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeaderHelperLocalRepository

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import net.sqlcipher.database.SQLiteDatabase

internal class LookupApiSqliteHelper(private val userDatabase: SQLiteDatabase) : LookupHeaderHelperLocalRepository {

    /**
     * Splits the page's lookup records by the newest MODIFIED_DATE. With dates 5, 5 and 3, the
     * first list gets the two server IDs dated 5, the second gets the one dated 3, and the third
     * gets all three. With no lookup records, MAX yields NULL, no comparison matches, and all
     * three lists are empty.
     */
    override suspend fun getClientIds(pageId: Long): LocalLookupClientIds {
        val mostRecentServerIds = mutableListOf<Long>()
        val repeatedServerIds = mutableListOf<Long>()
        val allClientIds = mutableListOf<Long>()

        userDatabase.rawQuery(
            "SELECT SERVER_ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 " +
                    "AND MODIFIED_DATE = (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)",
            arrayOf("$pageId", "$pageId")
        ).use {
            while (it.moveToNext()) {
                mostRecentServerIds.add(it.getLong(0))
            }
        }

        userDatabase.rawQuery(
            "SELECT SERVER_ID FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 " +
                    "AND MODIFIED_DATE < (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)",
            arrayOf("$pageId", "$pageId")
        ).use {
            while (it.moveToNext()) {
                repeatedServerIds.add(it.getLong(0))
            }
        }

        userDatabase.query(
            "ZCDataRecord",
            arrayOf("SERVER_ID"),
            "PAGE_ID=? AND IS_LOOKUP=1",
            arrayOf(pageId.toString()),
            null, null, null
        ).use {
            while (it.moveToNext()) {
                allClientIds.add(it.getLong(it.getColumnIndex("SERVER_ID")))

            }
        }

        return LocalLookupClientIds(mostRecentServerIds, repeatedServerIds, allClientIds)
    }

    /**
     * Unlike the other queries, this one does not filter on IS_LOOKUP, and it returns local ID
     * values rather than server IDs.
     */
    override suspend fun getLocalRecordIdsForPage(pageId: Long): List<Long> {
        val dataRecordIds = mutableListOf<Long>()
        userDatabase.query(
            "ZCDataRecord",
            arrayOf("ID"),
            "PAGE_ID=?",
            arrayOf(pageId.toString()),
            null, null, null
        ).use {
            while (it.moveToNext()) {
                dataRecordIds.add(it.getLong(it.getColumnIndex("ID")))
            }
        }
        return dataRecordIds
    }

    /**
     * Server IDs are written into the SQL text as a comma-separated list, so [7, 9] becomes
     * SERVER_ID in (7, 9); only the page ID is bound as a parameter.
     */
    override suspend fun getLocalRecordIdsForPageAndServerIds(pageId: Long, serverIds: List<Long>): List<Long> {
        val dataRecordIds = mutableListOf<Long>()
        userDatabase.query(
            "ZCDataRecord",
            arrayOf("ID"),
            "PAGE_ID=? and SERVER_ID in (${serverIds.joinToString()})",
            arrayOf(pageId.toString()),
            null, null, null
        ).use {
            while (it.moveToNext())
                dataRecordIds.add(it.getLong(it.getColumnIndex("ID")))
        }

        return dataRecordIds
    }

    override suspend fun getLookupHeaderParams(pageId: Long): LookupHeaderParams {
        var maxEventModifiedDate = Date(0)
        var countEventWithMaxModifiedDate = 0
        var countEventWithValueLessMaxModifiedDate = 0

        userDatabase.rawQuery(
            "SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 ",
            arrayOf("$pageId")
        ).use {
            if (it.moveToFirst())
                // MODIFIED_DATE is read as seconds and scaled to milliseconds for Date, so 1,700
                // becomes 1,700,000.
                maxEventModifiedDate = Date(it.getLong(0) * 1000)
        }

        userDatabase.rawQuery(
            "SELECT COUNT(ID) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 " +
                    "AND MODIFIED_DATE = (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)",
            arrayOf("$pageId", "$pageId")
        ).use {
            if (it.moveToFirst())
                countEventWithMaxModifiedDate = it.getInt(0)
        }

        // This must run after the equal-date count, because its result is added to that count:
        // with dates 5, 5 and 3, the equal count is 2 and this one becomes 1 + 2 = 3.
        userDatabase.rawQuery(
            "SELECT COUNT(ID) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1 " +
                    "AND MODIFIED_DATE < (SELECT MAX(MODIFIED_DATE) FROM ZCDataRecord WHERE PAGE_ID=? AND IS_LOOKUP=1)",
            arrayOf("$pageId", "$pageId")
        ).use {
            if (it.moveToFirst())
            // The count also includes the records with the max modified date
                countEventWithValueLessMaxModifiedDate = it.getInt(0) + countEventWithMaxModifiedDate
        }

        // Formatting in UTC with Locale.US makes the string independent of the device's time zone
        // and locale settings.
        val modifiedDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).let {
            it.timeZone = TimeZone.getTimeZone("UTC")
            it.format(maxEventModifiedDate)
        }

        // pageId is carried into the params so the online request can address the same page.
        return LookupHeaderParams(
            modifiedDate,
            countEventWithMaxModifiedDate,
            countEventWithValueLessMaxModifiedDate,
            pageId
        )
    }


}
