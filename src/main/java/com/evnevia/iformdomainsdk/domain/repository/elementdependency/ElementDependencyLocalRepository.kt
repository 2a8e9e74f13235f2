/*
 * Local store of element dependencies; saved as a list, cleared per page id.
 */
package com.evnevia.iformdomainsdk.domain.repository.elementdependency

import com.evnevia.iformdomainsdk.domain.repository.Save

interface ElementDependencyLocalRepository : Save<List<ElementDependency>, Unit> {
    suspend fun deleteExistingDependenciesForPage(pageId: Long)
}
