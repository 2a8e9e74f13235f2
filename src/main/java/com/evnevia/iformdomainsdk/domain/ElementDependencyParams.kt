/*
 * Parameters for fetching one page's element dependencies, with a page size of 100.
 */
package com.evnevia.iformdomainsdk.domain

data class ElementDependencyParams(
    val pageId: Long,
    override var offset: Int = 0,
    override var token: String? = null
) : PagingParams(100, offset, token)
