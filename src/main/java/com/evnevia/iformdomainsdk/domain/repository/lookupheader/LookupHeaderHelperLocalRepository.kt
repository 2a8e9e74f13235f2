/*
 * Gives a lookup header's parameters and client ids by id, and a page's local record ids,
 * optionally narrowed to given server ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.lookupheader

import com.evnevia.iformdomainsdk.domain.LookupHeaderParams

interface LookupHeaderHelperLocalRepository {
    suspend fun getLocalRecordIdsForPage(pageId: Long): List<Long>

    suspend fun getLocalRecordIdsForPageAndServerIds(pageId: Long, serverIds: List<Long>): List<Long>

    suspend fun getLookupHeaderParams(id: Long): LookupHeaderParams

    suspend fun getClientIds(id: Long): LocalLookupClientIds
}
