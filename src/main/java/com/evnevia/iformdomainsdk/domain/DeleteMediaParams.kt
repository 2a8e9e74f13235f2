/*
 * Parameters for deleting the media at the given JSON URL entries of one page.
 */
package com.evnevia.iformdomainsdk.domain

import com.google.gson.JsonObject

data class DeleteMediaParams(
    val pageId: Long,
    val urls: List<JsonObject>,
    override var token: String? = null
) : BaseParams(token)
