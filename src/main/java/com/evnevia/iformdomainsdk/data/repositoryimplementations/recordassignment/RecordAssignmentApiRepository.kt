/*
 * Deletes record assignments through the remote endpoint. It turns the assignment ids into one id
 * filter string and sends it along with the token and user id. safeCall from BaseApiRepository
 * wraps the request to produce the ApiResponse.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.recordassignment

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.RecordAssignmentParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.recordassignment.RecordAssignmentOnlineRepository

class RecordAssignmentApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(), RecordAssignmentOnlineRepository {

    override suspend fun delete(params: RecordAssignmentParams): ApiResponse<List<JsonObject>> {
        val equalsPrefix = "(="
        // Builds an id filter of the form id((="1")|(="2"))
        val queryParam = StringBuilder().also { builder ->
            builder.append("id(")
            // The separator is empty before the first id and "|" after it, so ids [4, 9] give
            // id((="4")|(="9")), and an empty list gives id().
            var append = ""
            params.assignmentIds.forEach { assignment ->
                builder.append(append).append(equalsPrefix).append("\"$assignment\"").append(")")
                append = "|"
            }
            builder.append(")")
        }
        return safeCall {
            // token and userId must be non-null here, since !! throws on null inside the safeCall
            // block.
            endpoints.deleteRecordAssignments(params.token!!, params.userId!!, queryParam.toString())
        }
    }
}
