/*
 * Declares a read that takes BoxParams and returns an ApiResponse carrying a Gson JsonObject, with
 * the call shape taken from Get.
 */
package com.evnevia.iformdomainsdk.domain.media.box;

import com.google.gson.JsonObject;
import com.evnevia.iformdomainsdk.domain.BoxParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

public interface BoxOnlineRepository extends Get<BoxParams, ApiResponse<? extends JsonObject>> {
}
