package com.evnevia.iformdomainsdk.domain.repository.license

import com.google.gson.JsonArray
import com.evnevia.iformdomainsdk.domain.ConfirmRemoteWipeParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse

/**
 * Online license calls; remote wipe confirmation is the only operation it declares here.
 */
interface LicenseOnlineRepository {
    /**
     * Suspend call whose result arrives through the continuation as an ApiResponse carrying a raw
     * Gson JsonArray.
     */
    suspend fun confirmRemoteWipe(params: ConfirmRemoteWipeParams): ApiResponse<JsonArray>
}
