/*
 * Fetches the element dependencies of one page from the remote API and returns them as an
 * ApiResponse, with the endpoint call run inside the inherited safeCall block; limit and offset
 * are passed straight through, so callers can request the results in slices.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.elementdependency

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.ElementDependencyParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependency
import com.evnevia.iformdomainsdk.domain.repository.elementdependency.ElementDependencyOnlineRepository

internal class ElementDependencyApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(), ElementDependencyOnlineRepository {

    override suspend fun get(params: ElementDependencyParams): ApiResponse<List<ElementDependency>> = safeCall {
        endpoints.getElementDependency(
            params.token!!,
            params.pageId,
            limit = params.limit,
            offset = params.offset
        )
    }

}
