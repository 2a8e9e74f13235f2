/*
 * Builds option count dependencies from the server for each option list id. For every key, it
 * fetches an access token, asks ApiRepository for that id's option list dependencies, and passes
 * the returned JsonArray and the key's OptionCountData set to OptionListDependencyParser. The
 * resulting ZCElementDependency rows are stored through ElementDependencyRepository. When the
 * token or dependency call ends in ApiError or Failure, each page in that set is marked failed
 * through PageRepository and the response is collected for the caller.
 */
package com.dalledor.apps.iform.core.server

import com.google.gson.JsonArray
import com.dalledor.apps.apisdk.AccessToken
import com.dalledor.apps.iform.core.repositories.AccessTokenRepository
import com.dalledor.apps.iform.core.repositories.ApiRepository
import com.dalledor.apps.iform.core.repositories.ApiResponse
import com.dalledor.apps.iform.core.repositories.ElementDependencyRepository
import com.dalledor.apps.iform.core.repositories.ElementRepository
import com.dalledor.apps.iform.core.repositories.PageRepository

//Gets the option list dependencies from the ApiRepository, lets the OptionListDependencyParser
// convert the element names to element ids and then calls the ElementDependencyRepository
// to write the dependencies.
class OptionCountDependencyHelper(
    private val elementRepo: ElementRepository,
    private val elementDependencyRepository: ElementDependencyRepository,
    private val apiRepo: ApiRepository,
    private val accessTokenRepo: AccessTokenRepository,
    private val pageRepo: PageRepository,
    private val username: String,
    private val password: String
) {
    /**
     * Entries are handled one after another, and a failure for one key does not stop later keys.
     * The returned list holds only ApiError and Failure responses, in the order they occurred.
     */
    suspend fun createOptionCountDependencies(optionCountData: Map<Long, Set<OptionCountData>>): List<ApiResponse<*>>{
        val apiErrors = mutableListOf<ApiResponse<*>>()
        optionCountData.forEach { (key, value) ->
            val tokenResponse = accessTokenRepo.getAccessToken(username, password)
            if(tokenResponse is ApiResponse.Success<*>){
                // The token data is cast to AccessToken and sent as a Bearer header along with the
                // key, which is the option list id.
                val optionListDependeciesResponse = apiRepo.getOptionListDependencies("Bearer ${(tokenResponse.data as AccessToken).accessToken}", key)
                if(optionListDependeciesResponse is ApiResponse.Success<*>){
                    val dependencies = optionListDependeciesResponse.data as JsonArray
                    // The set for this key supplies the page names and ids the parser matches
                    // against.
                    val dependenciesToWrite = OptionListDependencyParser(elementRepo).parse(dependencies, value)
                    if (!elementDependencyRepository.createDependencies(dependenciesToWrite)) {
                        // Dependencies that were not stored mark the forms failed, as an API error does.
                        resetForApiError(pageRepo, value)
                    }
                }else if(optionListDependeciesResponse is ApiResponse.ApiError<*> || optionListDependeciesResponse is ApiResponse.Failure){
                    // Every page in this key's set is marked failed before the error is recorded.
                    resetForApiError(pageRepo, value)
                    apiErrors.add(optionListDependeciesResponse)
                }
            }else if(tokenResponse is ApiResponse.ApiError<*> || tokenResponse is ApiResponse.Failure){
                resetForApiError(pageRepo, value)
                apiErrors.add(tokenResponse)
            }
        }
        return apiErrors
    }

    /**
     * Calls updateForFailedApiResponse once per entry, so pages repeated in the set are updated
     * again.
     */
    suspend fun resetForApiError(repository: PageRepository, set: Set<OptionCountData>){
        for(data in set){
            repository.updateForFailedApiResponse(data.pageId)
        }
    }
}
