/*
 * Result of a user sync: either the saved-user count, or the failures collected while downloading.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

sealed class UsersResponse {
    data class Success(
        val count: Int
    ) : UsersResponse()

    data class Error(
        val failures: List<LocalResponse.Failure>
    ) : UsersResponse()
}
