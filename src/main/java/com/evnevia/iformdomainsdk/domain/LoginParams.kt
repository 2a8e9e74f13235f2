/*
 * Carries device and app details for a login call and converts them into a UserLoginRequestBody.
 */
package com.evnevia.iformdomainsdk.domain

import com.evnevia.iformdomainsdk.domain.repository.userlogin.UserLoginRequestBody

data class LoginParams(
    val deviceId: String,
    val deviceModel: String,
    val systemVersion: String,
    val applicationName: String,
    val appVersion: String,
    val notificationToken: String,
    var userId: Long? = null,
    override var token: String? = null
) : BaseParams(token) {

    /**
     * The body leaves out userId and token, and its last argument is always "Android".
     */
    fun toLoginRequestBody() = UserLoginRequestBody(
        deviceId,
        deviceModel,
        systemVersion,
        applicationName,
        appVersion,
        notificationToken,
        "Android"
    )
}
