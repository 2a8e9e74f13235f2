/*
 * Groups a page ID, a modified-date string and two counts, passing the token to BaseParams.
 */
package com.evnevia.iformdomainsdk.domain

data class LookupHeaderParams(
    val maxModifiedDate: String,
    val countEqualMaxDate: Int,
    val countLessEqualMaxDate: Int,
    val pageId: Long,
    override var token: String? = null
) : BaseParams(token)
