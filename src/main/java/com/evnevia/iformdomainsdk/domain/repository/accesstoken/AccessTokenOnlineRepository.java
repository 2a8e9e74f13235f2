/*
 * Reads an ApiAccessToken for AccessTokenParams, returning it inside an ApiResponse rather than a
 * LocalResponse.
 */
package com.evnevia.iformdomainsdk.domain.repository.accesstoken;

import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

public interface AccessTokenOnlineRepository extends Get<AccessTokenParams, ApiResponse<? extends ApiAccessToken>> {
}
