/*
 * Bundles a page id and a record upload body with an optional token handed to BaseParams.
 */
package com.evnevia.iformdomainsdk.domain

import com.evnevia.iformdomainsdk.domain.repository.record.RecordUploadBody

data class RecordUploadParams(
    val pageId: Long,
    val body: RecordUploadBody,
    override var token: String? = null
) : BaseParams(token)
