/*
 * Holds a datafield id and an assigned flag as one value.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

data class MediaLocalParams(val datafieldId: Long, val isAssigned: Boolean)
