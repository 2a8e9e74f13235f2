/*
 * Passes the request for a record's data fields straight to the injected DataFieldDao.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCDataField

internal class SqlDataFieldRepository(
    private val dao: DataFieldDao
) : DataFieldRepository {

    override suspend fun getDataFieldsForRecord(recordId: Long): List<ZCDataField> {
        return dao.getDataFieldsForRecord(recordId)
    }

}
