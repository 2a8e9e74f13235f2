package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Number, toggle and subform values: no grouping, a dot as decimal separator and no trailing
 * zeros, so 1.0 is sent as "1" and 2.5 as "2.5".
 */
class NumberUploadField(
    elementId: Long,
    required: Boolean,
    valueTxt: String?,
    valueNum: Double?
) : FormattedNumberUploadField(elementId, required, valueTxt, valueNum) {
    override val formatter: DecimalFormat
        get() = DecimalFormat("0.##########", DecimalFormatSymbols(Locale.US))
}
