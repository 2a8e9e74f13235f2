package com.evnevia.iformdomainsdk.domain.repository.license

import com.google.gson.JsonArray
import com.evnevia.iformdomainsdk.domain.ConfirmRemoteWipeParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse

/**
 * Online license calls; remote wipe confirmation is the only operation it declares here.
 */
interface LicenseOnlineRepository {
    /**
     * The result is an ApiResponse carrying a raw Gson JsonArray.
     */
    suspend fun confirmRemoteWipe(params: ConfirmRemoteWipeParams): ApiResponse<JsonArray>
}
