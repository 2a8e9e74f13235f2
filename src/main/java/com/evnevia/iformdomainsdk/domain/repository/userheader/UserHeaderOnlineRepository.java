/*
 * Online contract with one inherited Get: UserHeaderParams go in, and an ApiResponse wrapping a
 * single UserHeader comes out.
 */
package com.evnevia.iformdomainsdk.domain.repository.userheader;

import com.evnevia.iformdomainsdk.domain.UserHeaderParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

public interface UserHeaderOnlineRepository extends Get<UserHeaderParams, ApiResponse<? extends UserHeader>> {
}
