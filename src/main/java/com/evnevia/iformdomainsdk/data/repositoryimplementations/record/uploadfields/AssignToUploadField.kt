/*
 * Produces upload text for an assignee field, resolving a numeric value to a user name and falling
 * back to the raw text or "".
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.record.uploadfields

import com.evnevia.iformdomainsdk.domain.repository.record.UploadField
import com.evnevia.iformdomainsdk.domain.repository.user.UserLocalRepository

class AssignToUploadField(
    elementId: Long,
    required: Boolean,
    valueTxt: String?,
    valueNum: Double?,
    private val userLocalRepository: UserLocalRepository
) : UploadField(elementId, required, valueTxt, valueNum) {

    override suspend fun getValue(): String {
        return when {
            // The number wins over the text; toLong drops any fraction, so 12.9 looks up user 12.
            valueNum != null -> {
                userLocalRepository.getUserName(valueNum.toLong())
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
