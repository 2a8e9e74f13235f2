/*
 * One datafield's media item, with its element, type, extension and base64-encoded content.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

data class PreparedMedia(
    val datafieldId: Long,
    val elementId: Long,
    val datafieldType: Int,
    val extension: String,
    val base64Media: String
)
