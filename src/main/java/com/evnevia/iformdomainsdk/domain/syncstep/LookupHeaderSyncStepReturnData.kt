/*
 * Result of the lookup header sync: XML-RPC and API download requests, local record ids to delete,
 * and failed page responses.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

data class LookupHeaderSyncStepReturnData(
    val xmlrpdDownloadData: List<Array<Any>>,
    val apiDownloadData: List<Pair<Long, List<Long>>>,
    val localRecordIdsToDelete: List<Long>,
    val failures: List<LocalResponse.Failure>
)
