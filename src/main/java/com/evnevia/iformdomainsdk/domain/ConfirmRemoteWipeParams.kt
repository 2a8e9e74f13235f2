/*
 * Parameters for confirming a remote wipe for one device, with an optional username.
 */
package com.evnevia.iformdomainsdk.domain

data class ConfirmRemoteWipeParams(
    var username: String? = null,
    val deviceId: String,
    override var token: String? = null
) : BaseParams(token)
