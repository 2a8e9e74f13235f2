/*
 * Local option store: save pairs a Long with options; keys are checked per option list, icons
 * stored per option id.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions

import com.evnevia.iformdomainsdk.domain.repository.Save

interface OptionLocalRepository : Save<Pair<Long, List<Option>>, Unit> {
    suspend fun getKeySortOrderMap(optionListId: Long): Map<String, Int?>

    suspend fun isValidOption(key: String, optionListId: Long): Boolean

    suspend fun saveOptionIcon(optionId: Long, icon: ByteArray)
}
