/*
 * Carries an optional user id and token, passing the token to BaseParams.
 */
package com.evnevia.iformdomainsdk.domain

data class UserHeaderParams(
    var userId: Long? = null,
    override var token: String? = null
) : BaseParams(token)
