/*
 * Repository contract to create or drop a named temp table and to get one record id from a full
 * query, with the same signatures as TempTableDao.
 */
package com.dalledor.apps.iform.core.repositories.LookupDataRepository

interface TempTableRepository {
    suspend fun getSingleFilteredRecordId(fullQuery: String): Long

    suspend fun createTempTable(tempTable: String)

    suspend fun dropTempTable(tempTable: String)
}
