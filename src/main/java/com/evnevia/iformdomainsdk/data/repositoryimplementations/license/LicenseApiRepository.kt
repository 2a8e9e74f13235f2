/*
 * Sends a remote-wipe confirmation to the API as a one-item list built from the username and
 * device ID, and returns the raw JSON array reply wrapped in an ApiResponse by safeCall.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.license

import com.google.gson.JsonArray
import com.evnevia.iformdomainsdk.data.repositoryimplementations.BaseApiRepository
import com.evnevia.iformdomainsdk.data.retrofit.ApiEndpoints
import com.evnevia.iformdomainsdk.domain.ConfirmRemoteWipeParams
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.license.LicenseOnlineRepository
import com.evnevia.iformdomainsdk.domain.repository.license.RemoteWipeConfirmation

internal class LicenseApiRepository(private val endpoints: ApiEndpoints) : BaseApiRepository(), LicenseOnlineRepository {

    override suspend fun confirmRemoteWipe(params: ConfirmRemoteWipeParams): ApiResponse<JsonArray> = safeCall {
        // Both token and username must be non-null, or the !! checks fail inside the safeCall
        // block.
        endpoints.confirmRemoteWipe(
            params.token!!,
            listOf(RemoteWipeConfirmation(username = params.username!!, deviceId = params.deviceId))
        )
    }
}
