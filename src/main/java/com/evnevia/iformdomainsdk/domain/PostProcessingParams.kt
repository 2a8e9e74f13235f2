/*
 * Pairs a page ID with a server record ID, plus a mutable token for BaseParams.
 */
package com.evnevia.iformdomainsdk.domain

data class PostProcessingParams(
    val pageId: Long,
    val serverRecordId: Long,
    override var token: String? = null
) : BaseParams(token)
