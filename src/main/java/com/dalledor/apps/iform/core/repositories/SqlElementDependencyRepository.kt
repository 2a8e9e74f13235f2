package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCElementDependency

/**
 * Repository for element dependency records.
 */
class SqlElementDependencyRepository(private val dao: ElementDependencyDao) : ElementDependencyRepository {

    /**
     *
     * Create multiple dependency records.
     *
     * @param dependencies List of dependencies to be stored.
     */
    override suspend fun createDependencies(dependencies: List<ZCElementDependency>): Boolean {
        // The DAO's success flag is handed on, so callers can tell whether the records were
        // stored.
        return dao.insertDependencies(dependencies)
    }
}
