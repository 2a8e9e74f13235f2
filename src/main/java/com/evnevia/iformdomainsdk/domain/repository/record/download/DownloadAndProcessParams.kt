/*
 * Carries the record assignments to download and the assignment id list that the use case trims.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.download

import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment

data class DownloadAndProcessParams(
    val recordAssignments: List<RecordAssignment>,
    val allAssignmentIds: MutableList<Long>
)
