/*
 * Upload parameters holding a target page ID, a JSON payload and a mutable token for BaseParams.
 */
package com.evnevia.iformdomainsdk.domain

import com.google.gson.JsonObject

data class MediaUploadParams(
    val pageId: Long,
    val data: JsonObject,
    override var token: String? = null
) : BaseParams(token)
