/*
 * Identifies one record within a page and takes an optional token for BaseParams.
 */
package com.evnevia.iformdomainsdk.domain

data class GetRecordParams(
    val pageId: Long,
    val recordId: Long,
    override var token: String? = null
) : BaseParams(token)
