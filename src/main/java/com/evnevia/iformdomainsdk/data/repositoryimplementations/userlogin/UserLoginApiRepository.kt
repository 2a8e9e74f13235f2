/*
 * Sends a login request: update takes the token and user id from the params, builds the body with
 * toLoginRequestBody and calls the login endpoint inside the inherited safeCall block.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogin

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.userlogin.UserLoginOnlineRepository

class UserLoginApiRepository(
  private val endpoints: ApiEndpoints
) : BaseApiRepository(), UserLoginOnlineRepository {

  override suspend fun update(params: LoginParams): ApiResponse<JsonObject> {
    return safeCall {
      // A null token or user id throws here, inside safeCall, so no request is sent.
      val token = params.token!!
      val userId = params.userId!!
      val body = params.toLoginRequestBody()

      endpoints.login(token, userId, body)
    }
  }
}
