/*
 * Fetches element dependencies through the paging support inherited from PagingApiCall, which is
 * built with the access-token use case and its parameters. apiCall is the single hook that reaches
 * the online repository, and execute starts the inherited pagingCall and adjusts its result.
 */
package com.evnevia.iformdomainsdk.domain.repository.elementdependency

import com.evnevia.iformdomainsdk.domain.ElementDependencyParams
import com.evnevia.iformdomainsdk.domain.PagingParams
import com.evnevia.iformdomainsdk.domain.apicalls.PagingApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken

class GetElementDependencyUseCase(private val elementDependencyOnlineRepository: ElementDependencyOnlineRepository, accessTokenUseCase: ApiUseCase<AccessTokenParams, StoredAccessToken>, accessTokenParams: AccessTokenParams) : PagingApiCall<ElementDependencyParams, ElementDependency>(accessTokenUseCase, accessTokenParams), ApiUseCase<ElementDependencyParams, List<ElementDependency>> {
    /**
     * Forwards the parameters unchanged to the repository and returns its ApiResponse as is.
     */
    override suspend fun apiCall(params: ElementDependencyParams): ApiResponse<List<ElementDependency>> {
        return elementDependencyOnlineRepository.get(params)
    }

    override suspend fun execute(params: ElementDependencyParams): LocalResponse<List<ElementDependency>> {
        val returnList = ArrayList<ElementDependency>()
        // A fresh empty list is handed in on every execute, so nothing collected by an earlier run
        // carries over.
        val pageCall = pagingCall(returnList, params) as LocalResponse<List<ElementDependency>>
        // The failure is tagged with the page id the request started from.
        if (pageCall is LocalResponse.Failure) (pageCall as LocalResponse.Failure).pageId = params.pageId
        return pageCall
    }
}
