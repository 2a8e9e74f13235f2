/*
 * Logs the user out through the remote use case and counts the call as successful only when the
 * reply carries the user id from the logout parameters.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.LogoutParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

internal class UserLogoutSyncStep(
    private val useCase: ApiUseCase<LogoutParams, JsonObject>,
    private val logoutParams: LogoutParams
) : SyncStep<LocalResponse<Boolean>> {
    override suspend fun perform(): LocalResponse<Boolean> {
        return when (val logoutResponse = useCase.execute(logoutParams)) {
            is LocalResponse.Success -> {
                val data = logoutResponse.data
                // Only a reply whose "id" reads as a long equal to logoutParams.userId passes;
                // userId 7 with reply id 7 yields Success(true), while reply id 8 or no id yields
                // Failure.
                val isUserValid =
                    data.has("id") && data.getAsJsonPrimitive("id").asLong == logoutParams.userId
                // Otherwise the serialized reply is the failure message; a failed logout call
                // itself comes back as is.
                if (isUserValid)
                    LocalResponse.Success(true)
                else
                    LocalResponse.Failure(data.toString())
            }

            is LocalResponse.Failure -> logoutResponse
        }
    }
}
