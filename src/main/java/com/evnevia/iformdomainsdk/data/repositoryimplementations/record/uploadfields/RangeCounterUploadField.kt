/*
 * Supplies the number formatter for range counter fields from a "_STEPVALUE=" setting anywhere in
 * the reference id, matched regardless of case because the id is upper-cased first. A step with
 * decimals fixes that many fraction digits; otherwise none are shown.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern

class RangeCounterUploadField(
    elementId: Long,
    required: Boolean,
    valueTxt: String?,
    valueNum: Double?,
    private val referenceId: String?
) : FormattedNumberUploadField(elementId, required, valueTxt, valueNum) {
    override val formatter: DecimalFormat
        get() {
            if(!referenceId.isNullOrEmpty()) {
                val patternString = "_STEPVALUE=([0-9]+(\\.[0-9]+)?)"
                val pattern = Pattern.compile(patternString)
                val matcher = pattern.matcher(referenceId.uppercase())
                if(matcher.find()) {
                    try {
                        val stepValue = matcher.group(1)
                        val decimalIndex = stepValue.indexOf(".")
                        if(decimalIndex >= 0) {
                            // One fractional digit per decimal place of the step value
                            val zeros = StringBuilder()
                            repeat(stepValue.substring(decimalIndex+1).length) {
                                zeros.append("0")
                            }
                            // Example: "x_stepvalue=0.25" gives pattern "0.00", so 3.0 is sent as
                            // "3.00"; US symbols keep "." as the separator in any locale.
                            return  DecimalFormat("0.$zeros", DecimalFormatSymbols(Locale.US))
                        }
                    }catch (e : NumberFormatException ){

                    }
                }

            }
            // Reached for a missing id, no match or a whole step such as 5; "#" shows no fraction
            // digits, so 2.6 becomes "3".
            return DecimalFormat("#", DecimalFormatSymbols(Locale.US))
        }
}
