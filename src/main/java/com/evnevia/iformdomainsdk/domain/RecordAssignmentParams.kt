/*
 * Holds assignment IDs plus an optional, mutable user ID and token, and the token goes to
 * BaseParams.
 */
package com.evnevia.iformdomainsdk.domain

data class RecordAssignmentParams(
    val assignmentIds: List<Long>,
    var userId: Long? = null,
    override var token: String? = null
) : BaseParams(token)
