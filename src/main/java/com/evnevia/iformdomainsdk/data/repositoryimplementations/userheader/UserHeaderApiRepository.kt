/*
 * Fetches a user's header from the API: get takes the token and user id from the params and passes
 * them to getHeaderForUser, all inside the safeCall block inherited from BaseApiRepository.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userheader

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.UserHeaderParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeader
import com.evnevia.iformdomainsdk.domain.repository.userheader.UserHeaderOnlineRepository

class UserHeaderApiRepository(
  private val endpoints: ApiEndpoints
) : BaseApiRepository(), UserHeaderOnlineRepository {

  override suspend fun get(params: UserHeaderParams): ApiResponse<UserHeader> {
    return safeCall {
      // Both values are required; a null one throws NullPointerException here, inside safeCall,
      // before any request is made.
      val token = params.token!!
      val userId = params.userId!!

      endpoints.getHeaderForUser(token, userId)
    }
  }
}
