/*
 * Logout mirrors login through the inherited Update: LogoutParams go in, and an ApiResponse
 * wrapping a raw Gson JsonObject comes out.
 */
package com.evnevia.iformdomainsdk.domain.repository.userlogout;

import com.google.gson.JsonObject;
import com.evnevia.iformdomainsdk.domain.LogoutParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Update;

public interface UserLogoutOnlineRepository extends Update<LogoutParams, ApiResponse<? extends JsonObject>> {
}
