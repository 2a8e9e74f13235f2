/*
 * Holds the option list IDs to request and a mutable token forwarded to BaseParams.
 */
package com.evnevia.iformdomainsdk.domain

data class OptionListParams(
    val optionListIds: List<Long>,
    override var token: String? = null,
) : BaseParams(token)
