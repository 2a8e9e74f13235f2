/*
 * Online contract whose only operation is the inherited Delete: RecordAssignmentParams go in, and
 * an ApiResponse holding a list of Gson JsonObject replies comes out.
 */
package com.evnevia.iformdomainsdk.domain.repository.recordassignment;

import com.google.gson.JsonObject;
import com.evnevia.iformdomainsdk.domain.RecordAssignmentParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Delete;

import java.util.List;

public interface RecordAssignmentOnlineRepository extends Delete<RecordAssignmentParams, ApiResponse<? extends List<? extends JsonObject>>> {
}
