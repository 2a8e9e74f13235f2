/*
 * Sends media deletions and record media uploads to the remote endpoints, wrapping each endpoint
 * call in safeCall so both methods return an ApiResponse instead of the raw call result.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.media

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.DeleteMediaParams
import com.evnevia.iformdomainsdk.domain.MediaUploadParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaOnlineRepository

class MediaApiRepository(
    private val endpoints: ApiEndpoints
) : BaseApiRepository(), MediaOnlineRepository {

    /**
     * Removes the given URLs from the page's media; params.token must be non-null, since it is
     * asserted with !! inside the call block.
     */
    override suspend fun delete(params: DeleteMediaParams): ApiResponse<List<JsonObject>> {
        return safeCall {
            endpoints.deleteMedia(
                params.token!!,
                params.pageId,
                params.urls
            )
        }
    }

    /**
     * Posts params.data as record media for the page, with the same non-null token requirement as
     * delete.
     */
    override suspend fun update(params: MediaUploadParams): ApiResponse<JsonObject> {
        return safeCall {
            endpoints.postRecordMedia(
                params.token!!, params.pageId, params.data
            )
        }
    }
}
