/*
 * Online user fetch contract: the inherited Get takes UserParams and answers with an ApiResponse
 * holding a list of User.
 */
package com.evnevia.iformdomainsdk.domain.repository.user;

import com.evnevia.iformdomainsdk.domain.UserParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;
import com.evnevia.iformdomainsdk.domain.repository.Get;

import java.util.List;

public interface UserOnlineRepository extends Get<UserParams, ApiResponse<? extends List<? extends User>>> {
}
