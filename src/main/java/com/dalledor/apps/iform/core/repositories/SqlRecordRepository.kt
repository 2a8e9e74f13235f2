/*
 * Hands record lookups straight to the injected RecordDao and returns its ZCDataRecord unchanged.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCDataRecord

class SqlRecordRepository(private val dao: RecordDao) : RecordRepository {
    override suspend fun getRecord(id: Long): ZCDataRecord {
        return dao.getRecord(id);
    }
}
