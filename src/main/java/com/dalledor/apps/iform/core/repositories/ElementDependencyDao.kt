/*
 * Suspending DAO contract that inserts a batch of element dependencies and reports the outcome as
 * a Boolean.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCElementDependency

interface ElementDependencyDao {
    suspend fun insertDependencies(dependencies: List<ZCElementDependency>): Boolean
}
