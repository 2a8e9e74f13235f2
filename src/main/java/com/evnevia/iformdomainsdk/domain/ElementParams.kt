/*
 * Paging parameters for one page ID, passing 100, offset and token to PagingParams.
 */
package com.evnevia.iformdomainsdk.domain

data class ElementParams(
    val pageId: Long,
    override var offset: Int = 0,
    override var token: String? = null
) : PagingParams(100, offset, token)
