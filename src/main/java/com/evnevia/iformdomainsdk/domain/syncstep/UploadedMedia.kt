package com.evnevia.iformdomainsdk.domain.syncstep

/**
 * Holds the ids, field type and URL of one uploaded media item.
 */
data class UploadedMedia(
    val datafieldId: Long,
    val elementId: Long,
    val datafieldType: Int,
    val url: String
)
