package com.evnevia.iformdomainsdk.data.media.privatecloud

/**
 * Represents a URL with Private Cloud file resource
 */
data class PrivateCloudFileUrl(
    val country: String,
    val region: String,
    val container: String,
    val serverId: String,
    val profileId: String,
    val mediaFile: String
)
