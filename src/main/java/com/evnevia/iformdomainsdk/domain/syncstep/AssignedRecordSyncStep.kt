/*
 * Runs one sync step over a fixed list of record assignments in two stages. The first use case
 * turns the list into download params, and the second downloads and processes records with them.
 * The list is captured at construction, so each perform call works on the same assignments.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadAndProcessParams
import com.evnevia.iformdomainsdk.domain.repository.record.download.ProcessedRecordsResponse
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment

class AssignedRecordSyncStep (
    prepareRecordAssignmentsUseCase: UseCase<List<RecordAssignment>, DownloadAndProcessParams>,
    downloadAndProcessRecordUseCase: UseCase<DownloadAndProcessParams, ProcessedRecordsResponse>,
    private val recordAssignments: List<RecordAssignment>
) : SyncStep<ProcessedRecordsResponse> {

    private val prepareRecordAssignmentsUseCase = prepareRecordAssignmentsUseCase
    private val downloadAndProcessRecordUseCase = downloadAndProcessRecordUseCase

    override suspend fun perform(): ProcessedRecordsResponse {
        val params = prepareRecordAssignmentsUseCase.execute(recordAssignments)
        // The download stage can only start once the prepare stage returns, since its input is
        // that stage's output; its response is returned as the step's result without further
        // checks here.
        return downloadAndProcessRecordUseCase.execute(params)
    }
}
