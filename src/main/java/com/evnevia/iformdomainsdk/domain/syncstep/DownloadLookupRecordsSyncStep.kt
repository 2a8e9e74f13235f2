/*
 * Downloads lookup records for a list of pairs, one use-case call per pair, and gathers every
 * failure the calls report into a single list.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import java.util.concurrent.ConcurrentLinkedQueue

class DownloadLookupRecordsSyncStep (
    useCase: UseCase<Pair<Long, List<Long>>, List<LocalResponse.Failure>>,
    toDownload: List<Pair<Long, List<Long>>>): SyncStep<List<LocalResponse.Failure>> {

    private val useCase = useCase
    private val toDownload = toDownload

    override suspend fun perform(): List<LocalResponse.Failure> {
        val failures = ConcurrentLinkedQueue<LocalResponse.Failure>()
        toDownload.forEach {
            failures.addAll(useCase.execute(it))
        }
        return failures.toList()
    }
}
