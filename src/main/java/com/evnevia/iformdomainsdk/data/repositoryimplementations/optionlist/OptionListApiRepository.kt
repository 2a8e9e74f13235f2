/*
 * Fetches option list metadata from the online API for a set of list ids. It builds a field filter
 * from the ids and passes the call through safeCall from BaseApiRepository.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlist

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.OptionListParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionList
import com.evnevia.iformdomainsdk.domain.repository.optionlist.OptionListOnlineRepository

/**
 *
 * Optionlist api repo
 **/
internal class OptionListApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(), OptionListOnlineRepository {

    /**
     * Each id becomes one (="id") alternative, so ids 1 and 2 give id((="1")|(="2")) followed by
     * the fixed columns, and an empty id list gives id().
     */
    override suspend fun get(params: OptionListParams): ApiResponse<List<OptionList>> {
        // Field filter: id((="1")|(="2")|...) followed by the requested columns
        val fields = "id(" + params.optionListIds.joinToString("|") {
            "(=\"$it\")"
        } + "),version,created_date,created_by,modified_date,modified_by,reference_id,option_icons"
        // A null token throws here, before any request is sent.
        return safeCall { endpoints.getOptionLists(params.token!!, fields) }
    }
}
