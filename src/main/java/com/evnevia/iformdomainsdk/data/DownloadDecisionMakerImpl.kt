/*
 * Decides from local SQLCipher databases whether data must be downloaded again. Company info is
 * compared by stored profile id and version. Other records are checked by whether a row exists, or
 * whether it exists at a given version or newer.
 */
package com.evnevia.iformdomainsdk.data

import com.evnevia.iformdomainsdk.domain.repository.DownloadDecisionMaker

import kotlin.io.use

import net.sqlcipher.database.SQLiteDatabase

class DownloadDecisionMakerImpl(
    private val userDatabase: SQLiteDatabase,
    private val companyDb: SQLiteDatabase
) : DownloadDecisionMaker {

    override suspend fun downloadCompanyInfo(version: Int, profileId: Long): Boolean {
        val cursor = companyDb.query("ZCCompanyInfo", arrayOf("PROFILE_ID","VERSION"), "ID=?", arrayOf("1"), null, null, null)
        return cursor.use {
            // Only the row with ID 1 is read. If that row is missing, a download is always
            // requested.
            if(it.moveToFirst()){
                val p = it.getLong(it.getColumnIndex("PROFILE_ID"))
                val v = it.getInt(it.getColumnIndex("VERSION"))
                // A download is needed unless both values match. For example, with stored version
                // 3 and profile 7, a call with (3, 7) returns false and a call with (4, 7) returns
                // true.
                !(v == version && p == profileId)
            } else {
                true
            }
        }
    }

    override suspend fun shouldDownload(id: Long, tableName: String): Boolean {
        // The ZCOptionList table is keyed by OPTION_LIST_ID, and every other table is keyed by ID.
        val intDbFieldId = if(tableName != "ZCOptionList") "ID" else "OPTION_LIST_ID"
        val q = "SELECT $intDbFieldId FROM $tableName where $intDbFieldId=?"

        val cursor = userDatabase.rawQuery(q,arrayOf("$id"))
        return cursor.use {
            !it.moveToFirst()
        }
    }

    /**
     * Returns true when no row has this id with VERSION at least the requested one. If the local
     * version is 2 and the request is 3, nothing matches and a download is requested. The id and
     * version are passed as bound arguments.
     */
    override suspend fun shouldDownload(version: Int, id: Long, tableName: String): Boolean {
        val intDbFieldId = if(tableName != "ZCOptionList") "ID" else "OPTION_LIST_ID"
        val q = "SELECT $intDbFieldId FROM $tableName where $intDbFieldId=? and VERSION>=?"

        val cursor = userDatabase.rawQuery(q,arrayOf("$id", "$version"))
        return cursor.use { !it.moveToFirst() }
    }
}
