/*
 * Passes each temp-table call unchanged to the injected TempTableDao, with no caching, checking or
 * error handling of its own.
 */
package com.dalledor.apps.iform.core.repositories.LookupDataRepository

class SqlTempTableRepository(private val dao: TempTableDao) : TempTableRepository {
    override suspend fun createTempTable(sql: String) = dao.createTempTable(sql)

    override suspend fun dropTempTable(sql: String) = dao.dropTempTable(sql)

    override suspend fun getSingleFilteredRecordId(sql: String): Long = dao.getSingleFilteredRecordId(sql)
}
