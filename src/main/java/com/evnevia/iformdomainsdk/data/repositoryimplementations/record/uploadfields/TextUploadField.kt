package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields

import com.evnevia.iformdomainsdk.domain.repository.record.UploadField

/**
 * Every type without its own format is sent as its stored text.
 */
class TextUploadField(
    elementId: Long,
    required: Boolean,
    valueTxt: String?,
    valueNum: Double?
) : UploadField(elementId, required, valueTxt, valueNum) {
    override suspend fun getValue(): String = valueTxt ?: ""
}
