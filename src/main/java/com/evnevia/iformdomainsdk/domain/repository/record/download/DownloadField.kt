/*
 * Turns a downloaded JSON element into a FieldValue wrapped in a LocalResponse; the nested Factory
 * builds instances from a long id, an int type and a boolean flag.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.download

import com.google.gson.JsonElement
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.FieldValue

interface DownloadField {

    interface Factory {
        fun createDownloadField(id: Long, type: Int, flag: Boolean): DownloadField
    }

    suspend fun getValue(jsonElement: JsonElement): LocalResponse<FieldValue>
}
