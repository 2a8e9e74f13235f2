package com.evnevia.iformdomainsdk.domain.syncstep

import com.google.gson.JsonArray
import com.evnevia.iformdomainsdk.domain.ConfirmRemoteWipeParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sync step that confirms a remote wipe for the given device id.
 */
class ConfirmRemoteWipeSyncStep(private val deviceId: String,
    useCase: ApiUseCase<ConfirmRemoteWipeParams, JsonArray>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) : SyncStep<Any> {

    private val useCase = useCase

    override suspend fun perform(): Any {
        // Runs on the IO dispatcher by default; tests can pass another dispatcher.
        return withContext(ioDispatcher) {
            useCase.execute(ConfirmRemoteWipeParams(deviceId = deviceId))
        }
    }
}
