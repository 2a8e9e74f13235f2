/*
 * Request parameters holding a requester, a numeric location and a mutable token passed to
 * BaseParams.
 */
package com.evnevia.iformdomainsdk.domain

data class MediaConnectorParams(
    val requester: String,
    val location: Int,
    override var token: String? = null
) : BaseParams(token)
