/*
 * Repository contract that creates a list of element dependencies in one suspend call and returns
 * a Boolean.
 */
package com.dalledor.apps.iform.core.repositories

import com.dalledor.apps.iform.core.data.ZCElementDependency

interface ElementDependencyRepository {
    suspend fun createDependencies(dependencies: List<ZCElementDependency>): Boolean
}
