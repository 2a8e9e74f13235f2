package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LocalLookupClientIds
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeader
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeaderHelperLocalRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Which lookup records a sync downloads and which local copies it deletes, from each page's lookup
 * header and the server ids stored locally.
 */
class LookupHeaderSyncStepTest {

    // The server's headers: page 103 has records on both sides of the local max date, page 104 has none left.
    private val headers = mapOf(
        103L to LookupHeader(103, listOf(5), listOf(6, 7), listOf(6, 7, 8, 9), 9),
        104L to LookupHeader(104, listOf(), listOf(), listOf(), 0)
    )

    private val download = object : ApiUseCase<LookupHeaderParams, LookupHeader> {
        override suspend fun execute(params: LookupHeaderParams): LocalResponse<LookupHeader> =
            headers[params.pageId]?.let { LocalResponse.Success(it) } ?: LocalResponse.Failure("Not found", pageId = params.pageId)
    }

    // Local copies of page 103: server ids 1, 5, 6 and 8 (6 at the max date, 8 older), stored as local ids 501, 505, 506, 508.
    private val local = object : LookupHeaderHelperLocalRepository {
        override suspend fun getLocalRecordIdsForPage(pageId: Long) = if (pageId == 104L) listOf(601L, 602L) else listOf()
        override suspend fun getLocalRecordIdsForPageAndServerIds(pageId: Long, serverIds: List<Long>) = serverIds.map { 500 + it }
        override suspend fun getLookupHeaderParams(id: Long) = LookupHeaderParams("2024-03-01 00:00:00", 1, 3, id)
        override suspend fun getClientIds(id: Long) = LocalLookupClientIds(listOf(6), listOf(8), listOf(1, 5, 6, 8))
    }

    @Test
    fun newerAndMissingRecordsAreDownloadedAndRecordsGoneFromTheServerDeleted() = runBlocking {
        val result = LookupHeaderSyncStep(download, local, listOf(103L, 104L, 105L)).perform()

        assertEquals(listOf(103L to listOf(5L, 7L, 9L)), result.apiDownloadData)
        assertEquals(listOf("5 103 1", "7 103 1", "9 103 1"), result.xmlrpdDownloadData.map { it.joinToString(" ") })
        assertEquals(listOf(501L, 601L, 602L), result.localRecordIdsToDelete.sorted())
        assertEquals(listOf(105L), result.failures.map { it.pageId })
    }
}
