/*
 * Fetches one slice of a page's elements from the remote endpoints, running the call through
 * safeCall so the outcome comes back as an ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.element

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.ElementParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.element.Element
import com.evnevia.iformdomainsdk.domain.repository.element.ElementOnlineRepository

internal class ElementApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(), ElementOnlineRepository {

    override suspend fun get(params: ElementParams): ApiResponse<List<Element>> {
        // Params must carry a non-null token, because a null one throws at the !! inside the
        // lambda; limit and offset are passed through unchanged.
        return safeCall { endpoints.getElements(params.token!!, params.pageId, params.limit, params.offset) }
    }
}
