/*
 * Holds a list of user ids with an optional token for BaseParams.
 */
package com.evnevia.iformdomainsdk.domain

data class UserParams(
    val userIds: List<Long>,
    override var token: String? = null
) : BaseParams(token)
