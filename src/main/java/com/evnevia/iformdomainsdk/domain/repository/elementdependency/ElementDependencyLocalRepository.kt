package com.evnevia.iformdomainsdk.domain.repository.elementdependency

import com.evnevia.iformdomainsdk.domain.repository.Save

/**
 * Saves a whole list of dependencies in one call and returns Unit, so callers get no per-item
 * result.
 */
interface ElementDependencyLocalRepository : Save<List<out ElementDependency>, Unit> {
    /**
     * Suspend function compiled for Java, so the Object return may be a suspension marker rather
     * than Unit.
     */
    suspend fun deleteExistingDependenciesForPage(pageId: Long)
}
