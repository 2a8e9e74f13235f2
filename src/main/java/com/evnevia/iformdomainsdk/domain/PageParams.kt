/*
 * Holds the page IDs to request and a mutable token forwarded to BaseParams.
 */
package com.evnevia.iformdomainsdk.domain

data class PageParams(
    val pageIds: List<Long>,
    override var token: String? = null,
) : BaseParams(token)
