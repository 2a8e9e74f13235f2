/*
 * Removes record assignments by sending the given ids to the remote use case in batches on the
 * supplied dispatcher and keeping each failed batch result.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.RecordAssignmentParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentLinkedQueue

internal class RemoveAssignedRecordsSyncStep(
    private val removeRecordAssignmentsUseCase: ApiUseCase<RecordAssignmentParams, List<JsonObject>>,
    private val assignmentIds: List<Long>,
    private val ioDispatcher: CoroutineDispatcher
) : SyncStep<List<LocalResponse.Failure>> {

    override suspend fun perform(): List<LocalResponse.Failure> {
        // Batches hold at most 10 ids, so 23 ids give chunks of 10, 10 and 3; an empty id list
        // gives no chunks, no calls and an empty result.
        val chunks = assignmentIds.chunked(10)
        val failures = ConcurrentLinkedQueue<LocalResponse.Failure>()
        return withContext(ioDispatcher) {
            // Chunks are sent one after another, and a failed chunk does not stop the later ones.
            chunks.forEach { chunk ->
                val recordAssignmentParams = RecordAssignmentParams(assignmentIds = chunk)
                val result = removeRecordAssignmentsUseCase.execute(recordAssignmentParams)
                if (result is LocalResponse.Failure) {
                    failures.add(result)
                }
            }

            // Equal failures are dropped before returning, so the list can be shorter than the
            // number of failed chunks.
            failures.distinct()
        }
    }

}
