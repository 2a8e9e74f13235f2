/*
 * Gathers the sync errors that concern one page. First come the errors logged under the page id
 * itself, then those logged under any option list or subform page that the page refers to. Those
 * ids come from the element repository and are matched against the ids that SyncErrorLogger holds.
 */
package com.dalledor.apps.iform.core.formvalidation

import com.dalledor.apps.iform.core.repositories.ElementRepository
import com.dalledor.apps.iform.core.server.SyncError
import com.dalledor.apps.iform.core.server.SyncErrorLogger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ApiValidation(private val elementRepository: ElementRepository) {

    suspend fun getErrors(pageId: Long): List<SyncError> {
        val finalResult = mutableListOf<SyncError>()
        finalResult.addAll(SyncErrorLogger.getErrorsForId(pageId) ?: emptyList())

        val optionListIds: List<Long> = elementRepository.getOptionListIdsForPage(pageId)
        // These cancellation points between the two repository reads let a cancelled caller stop
        // before the error scan begins.
        currentCoroutineContext().ensureActive()
        val subformIds: List<Long> = elementRepository.getSubformPageIdsForPage(pageId)
        currentCoroutineContext().ensureActive()

        // Only ids that have logged errors and belong to this page are kept. Their errors are
        // appended after the page's own, in the order getAllIds returns them.
        val entityIds: List<Long> = SyncErrorLogger.getAllIds().filter {
            optionListIds.contains(it) || subformIds.contains(it)
        }

        entityIds.forEach {
            finalResult.addAll(SyncErrorLogger.getErrorsForId(it) ?: emptyList())
        }

        return finalResult
    }
}
