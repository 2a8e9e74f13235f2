/*
 * Carries device and application details that Gson serializes into a login request body under
 * snake_case keys.
 */
package com.evnevia.iformdomainsdk.domain.repository.userlogin

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserLoginRequestBody(
    @Expose @SerializedName("device_id") val deviceId: String,
    @Expose @SerializedName("device_model") val deviceModel: String,
    @Expose @SerializedName("device_system_version") val systemVersion: String,
    @Expose @SerializedName("application_name") val applicationName: String,
    @Expose @SerializedName("application_version") val appVersion: String,
    @Expose @SerializedName("device_notification_token") val notificationToken: String,
    @Expose @SerializedName("os_name") val osName: String
)
