/*
 * Lists record IDs to look up within one page, with an optional token.
 */
package com.evnevia.iformdomainsdk.domain

data class LookupRecordParams(
    val pageId: Long,
    val recordIds: List<Long>,
    override var token: String? = null
) : BaseParams(token)
