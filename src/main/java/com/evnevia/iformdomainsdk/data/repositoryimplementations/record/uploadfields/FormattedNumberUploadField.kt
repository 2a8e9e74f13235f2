/*
 * Base for numeric fields whose upload text comes from a subclass-supplied DecimalFormat, with
 * stored text or "" used when no number is present.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields

import com.evnevia.iformdomainsdk.domain.repository.record.UploadField
import java.text.DecimalFormat

abstract class FormattedNumberUploadField(
    elementId: Long,
    required: Boolean,
    valueTxt: String?,
    valueNum: Double?
) : UploadField(elementId, required, valueTxt, valueNum) {
    /**
     * Read on every getValue call, so a subclass can build it from its own settings each time.
     */
    protected abstract val formatter: DecimalFormat
    override suspend fun getValue(): String {

        return when {
            valueNum != null -> {
                formatter.format(valueNum)
            }
            valueTxt != null -> {
                valueTxt
            }
            else -> {
                ""
            }
        }
    }
}
