/*
 * Input that identifies a record by id and says whether it is assigned.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

data class PrepareMediaParams(
    val recordId: Long,
    val isAssigned: Boolean
)
