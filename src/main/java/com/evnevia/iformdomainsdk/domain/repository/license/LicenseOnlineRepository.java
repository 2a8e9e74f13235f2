package com.evnevia.iformdomainsdk.domain.repository.license;

import com.google.gson.JsonArray;
import com.evnevia.iformdomainsdk.domain.ConfirmRemoteWipeParams;
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse;

import kotlin.coroutines.Continuation;

/**
 * Online license calls; remote wipe confirmation is the only operation it declares here.
 */
public interface LicenseOnlineRepository {
    /**
     * Suspend call whose result arrives through the continuation as an ApiResponse carrying a raw
     * Gson JsonArray.
     */
    Object confirmRemoteWipe(ConfirmRemoteWipeParams params, Continuation<? super ApiResponse<JsonArray>> $completion);
}
