/*
 * Passes a fixed 1000, the mutable offset (default 0) and the token to PagingParams for one option
 * list.
 */
package com.evnevia.iformdomainsdk.domain

data class OptionParams(
    val optionListId: Long,
    override var offset: Int = 0,
    override var token: String? = null,
) : PagingParams(
    1000,
    offset,
    token,
)
