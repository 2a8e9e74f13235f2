/*
 * Forwards every page call unchanged to the injected PageDao, with no caching or extra logic, so
 * results depend entirely on the DAO supplied, such as SqlPageDao.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCPage

class SqlPageRepository(private val dao: PageDao) : PageRepository {
    override suspend fun getAllPageIds(): List<Long> {
        return dao.getAllPageIds()
    }

    override suspend fun getPage(id: Long): ZCPage {
        return dao.getPage(id)
    }

    override suspend fun getPageFromName(name: String): ZCPage {
        return dao.getPageFromName(name)
    }

    override suspend fun updateForFailedApiResponse(id: Long) {
        dao.updateForFailedApiResponse(id)
    }
}
