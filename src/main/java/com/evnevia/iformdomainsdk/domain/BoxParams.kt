/*
 * Search parameters for a query and path, paged 200 at a time from offset zero.
 */
package com.evnevia.iformdomainsdk.domain

data class BoxParams(
    val query: String,
    val fullPath: String,
    override var limit: Int = 200,
    override var offset: Int = 0,
    override var token: String? = null
) : PagingParams(200, 0, token)
