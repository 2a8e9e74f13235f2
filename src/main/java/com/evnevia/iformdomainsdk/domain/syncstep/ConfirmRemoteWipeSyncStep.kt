/*
 * Confirms a remote wipe for one device by calling a use case with that device's id, as a sync
 * step. The call runs on ioDispatcher, which defaults to Dispatchers.IO and can be swapped, for
 * example for a test dispatcher.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

import com.google.gson.JsonArray
import com.evnevia.iformdomainsdk.domain.ConfirmRemoteWipeParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConfirmRemoteWipeSyncStep(private val deviceId: String,
    useCase: ApiUseCase<ConfirmRemoteWipeParams, JsonArray>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) : SyncStep<LocalResponse<JsonArray>> {

    private val useCase = useCase

    override suspend fun perform(): LocalResponse<JsonArray> {
        // withContext suspends the caller until the use case finishes, then returns its response
        // on the caller's context.
        return withContext(ioDispatcher) {
            useCase.execute(ConfirmRemoteWipeParams(deviceId = deviceId))
        }
    }
}
