/*
 * Repository contract returning the data fields of one record, by record id, from a suspend call.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCDataField

interface DataFieldRepository {
    suspend fun getDataFieldsForRecord(recordId: Long): List<ZCDataField>
}
