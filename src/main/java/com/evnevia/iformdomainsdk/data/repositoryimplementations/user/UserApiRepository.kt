/*
 * Fetches users by id from the remote endpoint. It builds an OR-joined id filter, appends the
 * fields to return, and runs the request through safeCall.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.user

import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.UserParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.user.User
import com.evnevia.iformdomainsdk.domain.repository.user.UserOnlineRepository

class UserApiRepository(private val endpoints: ApiEndpoints) :
    BaseApiRepository(), UserOnlineRepository {

    override suspend fun get(params: UserParams): ApiResponse<List<User>> {
        val equalsPrefix = "(="
        // Builds an id filter of the form id((="1")|(="2")) followed by the requested fields
        val queryParam = StringBuilder().append("id(").also { builder ->
            var append = ""
            params.userIds.forEach {
                builder.append(append).append(equalsPrefix).append("\"$it\"").append(")")
                // Every id after the first is preceded by "|", so ids [1, 2] give
                // id((="1")|(="2")),is_active,..., and an empty list gives id(),is_active,....
                append = "|"
            }
        }.append(")").append(",is_active,heartbeat,is_group,first_name,last_name,email")
        // token must be non-null, or !! throws inside safeCall.
        return safeCall { endpoints.getUsers(params.token!!, queryParam.toString())}
    }
}
