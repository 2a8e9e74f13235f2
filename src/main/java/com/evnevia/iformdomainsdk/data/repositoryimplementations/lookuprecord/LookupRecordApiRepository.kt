/*
 * Fetches lookup records for one page by turning the requested record ids into a single id filter
 * query and passing it, with the token and page id, to the lookup endpoint through safeCall.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.lookuprecord

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.LookupRecordParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.lookuprecord.LookupRecordOnlineRepository

class LookupRecordApiRepository(
    private val endpoints: ApiEndpoints
) : BaseApiRepository(), LookupRecordOnlineRepository {

    override suspend fun get(params: LookupRecordParams): ApiResponse<List<JsonObject>> {
        // Ids are joined with "|" inside id(...), so ids 5 and 9 give id((="5")|(="9"))&deep=0,
        // and an empty list gives id()&deep=0.
        val query = StringBuilder("id(")
        var separator = ""
        for (recordId in params.recordIds) {
            query.append(separator).append("(=\"${recordId}\")")
            separator = "|"
        }
        query.append(")&deep=0")
        return safeCall { endpoints.getLookupRecordsForPage(params.token!!, params.pageId, query.toString()) }
    }
}
