/*
 * Declares an online Get contract that takes LookupRecordParams and returns an ApiResponse with a
 * list of Gson JsonObject records, kept as JSON rather than typed objects.
 */
package com.evnevia.iformdomainsdk.domain.repository.lookuprecord;

import com.google.gson.JsonObject;
import com.evnevia.iformdomainsdk.domain.LookupRecordParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

import java.util.List;

public interface LookupRecordOnlineRepository extends Get<LookupRecordParams, ApiResponse<? extends List<? extends JsonObject>>> {
}
