/*
 * Login goes through the inherited Update: LoginParams go in, and an ApiResponse wrapping a raw
 * Gson JsonObject comes out, leaving parsing to the caller.
 */
package com.evnevia.iformdomainsdk.domain.repository.userlogin;

import com.google.gson.JsonObject;
import com.evnevia.iformdomainsdk.domain.LoginParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Update;

public interface UserLoginOnlineRepository extends Update<LoginParams, ApiResponse<? extends JsonObject>> {
}
