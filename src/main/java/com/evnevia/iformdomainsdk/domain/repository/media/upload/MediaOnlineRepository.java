/*
 * Joins Update and Delete for remote media: an update takes MediaUploadParams and yields an
 * ApiResponse with one JsonObject, while a delete takes DeleteMediaParams and yields an
 * ApiResponse with a list of JsonObjects.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload;

import com.google.gson.JsonObject;
import com.evnevia.iformdomainsdk.domain.DeleteMediaParams;
import com.evnevia.iformdomainsdk.domain.MediaUploadParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Delete;
import com.evnevia.iformdomainsdk.domain.repository.Update;

import java.util.List;

public interface MediaOnlineRepository extends Update<MediaUploadParams, ApiResponse<? extends JsonObject>>, Delete<DeleteMediaParams, ApiResponse<? extends List<? extends JsonObject>>> {
}
