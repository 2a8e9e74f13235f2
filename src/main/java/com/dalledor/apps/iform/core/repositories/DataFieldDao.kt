/*
 * Suspending DAO lookup of all data fields belonging to one record, by record id.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCDataField

interface DataFieldDao {
    suspend fun getDataFieldsForRecord(recordId: Long): List<ZCDataField>
}
