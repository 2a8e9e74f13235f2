/*
 * Requests one page of options for a single option list from the online API. It forwards the
 * token, list id, limit and offset unchanged and wraps the call in safeCall from
 * BaseApiRepository, so paging is left to the caller.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.optionlistoption

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.OptionParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.Option
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionOnlineRepository

internal class OptionApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(),
    OptionOnlineRepository {
    override suspend fun get(params: OptionParams): ApiResponse<List<Option>> {
        return safeCall {
            // A null token throws before the request is built.
            endpoints.getOptions(
                authorizationHeader = params.token!!,
                optionListId = params.optionListId,
                limit = params.limit,
                offset = params.offset
            )
        }
    }
}
