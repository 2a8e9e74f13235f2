/*
 * Sends a logout request: update takes the token and user id from the params, builds the body with
 * toLogoutRequestBody, which also computes the device auth key, and calls the logout endpoint
 * inside the inherited safeCall block.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.userlogout

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.userlogout.UserLogoutOnlineRepository

class UserLogoutApiRepository(
  private val endpoints: ApiEndpoints
) : BaseApiRepository(), UserLogoutOnlineRepository {

  override suspend fun update(params: LogoutParams): ApiResponse<JsonObject> {
    return safeCall {
      val token = params.token!!
      val userId = params.userId!!
      val body = params.toLogoutRequestBody()

      endpoints.logout(token, userId, body)
    }
  }
}
