/*
 * Names the device to log out, with an optional user ID and token.
 */
package com.evnevia.iformdomainsdk.domain

data class LogoutParams(
    val deviceId: String,
    var userId: Long? = null,
    override var token: String? = null
) : BaseParams(token)
