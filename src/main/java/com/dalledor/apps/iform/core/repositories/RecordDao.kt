/*
 * Suspending DAO lookup of one data record by its id.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCDataRecord

interface RecordDao {
    suspend fun getRecord(id: Long): ZCDataRecord
}
