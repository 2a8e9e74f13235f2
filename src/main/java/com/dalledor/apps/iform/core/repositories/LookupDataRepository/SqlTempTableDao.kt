package com.dalledor.apps.iform.core.repositories.LookupDataRepository

import com.dalledor.apps.iform.core.EMApplication

/**
 * A DAO that creates and drops a temporary filter table and returns the
 * single matching record ID from the temp table created
 */
class SqlTempTableDao : TempTableDao {

    /**
     * Runs the given statement as-is on the writable database, so the caller supplies the full
     * CREATE statement.
     */
    override suspend fun createTempTable(sql: String) {
        EMApplication.getWriteableDatabase().execSQL(sql)
    }

    override suspend fun dropTempTable(sql: String) {
        // The argument is a table name, not a statement; IF EXISTS keeps a repeated drop from
        // failing.
        EMApplication.getWriteableDatabase().execSQL("DROP TABLE IF EXISTS $sql")
    }

    override suspend fun getSingleFilteredRecordId(sql: String): Long {
        // Stays -1 unless exactly one row matches, or if the query throws.
        var siteId = -1L
        try {
            val cursor =
                EMApplication.getDatabase().query(sql, arrayOf("RECORD_ID"), null, null, null, null, null)
            cursor.use {
                // Zero or several matches both give -1, so an ambiguous filter never picks a row.
                if (cursor.count == 1) {
                    if (cursor.moveToFirst()) {
                        siteId = cursor.getLong(cursor.getColumnIndex("RECORD_ID"))
                    }
                }
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return siteId
    }
}
