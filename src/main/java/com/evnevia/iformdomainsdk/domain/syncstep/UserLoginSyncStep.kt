/*
 * Logs the user in through the remote use case and confirms that the reply belongs to the expected
 * user, returning true only when the returned id matches.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.LoginParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

internal class UserLoginSyncStep(
    private val userLoginUseCase: ApiUseCase<LoginParams, JsonObject>,
    private val loginParams: LoginParams
) : SyncStep<LocalResponse<Boolean>> {

    override suspend fun perform(): LocalResponse<Boolean> {
        return when (val loginResponse = userLoginUseCase.execute(loginParams)) {
            is LocalResponse.Success -> {
                val data = loginResponse.data
                // The reply counts as valid only if it has an "id" whose long value equals
                // loginParams.userId: userId 42 with reply id 42 gives Success(true), while a
                // missing id or 43 gives Failure.
                val isUserValid =
                    data.has("id") && data.getAsJsonPrimitive("id").asLong == loginParams.userId
                // On mismatch the whole reply JSON becomes the failure message, and a failed login
                // call is passed through unchanged.
                if (isUserValid)
                    LocalResponse.Success(true)
                else
                    LocalResponse.Failure(data.toString())
            }

            is LocalResponse.Failure -> loginResponse
        }
    }
}
