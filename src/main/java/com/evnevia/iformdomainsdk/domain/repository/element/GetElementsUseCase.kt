/*
 * Loads a page's elements through PagingApiCall, which is built with the access-token use case and
 * its params. apiCall forwards params to the online element repository, and execute hands an empty
 * list and the params to the inherited pagingCall.
 */
package com.evnevia.iformdomainsdk.domain.repository.element

import com.evnevia.iformdomainsdk.domain.ElementParams
import com.evnevia.iformdomainsdk.domain.apicalls.PagingApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

internal class GetElementsUseCase(
        private val elementOnlineRepository: ElementOnlineRepository,
        accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
        accessTokenParams: AccessTokenParams
) : PagingApiCall<ElementParams, Element>(
        accessTokenUseCase,
        accessTokenParams
), ApiUseCase<ElementParams, List<Element>> {

    override suspend fun apiCall(params: ElementParams) = elementOnlineRepository.get(params)

    override suspend fun execute(params: ElementParams): LocalResponse<List<Element>> {
        val elements = ArrayList<Element>()
        // apply returns the response itself. Only a Failure is changed, getting params.pageId, and
        // any other response passes through unchanged.
        return super.pagingCall(elements, params).apply {
            if (this is LocalResponse.Failure)
                pageId = params.pageId
        }
    }
}
