/*
 * Requests the lookup header for one page from the remote API, sending the locally derived newest
 * modification date and the two record counts as a single filter query string, with the call
 * wrapped by safeCall.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.lookupheader

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.LookupHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeader
import com.evnevia.iformdomainsdk.domain.repository.lookupheader.LookupHeaderOnlineRepository

internal class LookupHeaderApiRepository(private val apiEndpoints: ApiEndpoints)
    : BaseApiRepository(), LookupHeaderOnlineRepository {

    override suspend fun get(params: LookupHeaderParams): ApiResponse<LookupHeader> {

        // Each value is quoted in its own clause: a date string X with counts 2 and 3 gives
        // modified_date(="X"),count_equal_mod_date(="2"),count_equal_less_mod_date(="3").
        val query = "modified_date(=\"${params.maxModifiedDate}\"),count_equal_mod_date(=\"${params.countEqualMaxDate}\")," +
                "count_equal_less_mod_date(=\"${params.countLessEqualMaxDate}\")"

        return safeCall {
            apiEndpoints.getLookupHeaderForPage(
                params.token!!,
                params.pageId,
                query
            )
        }
    }
}
