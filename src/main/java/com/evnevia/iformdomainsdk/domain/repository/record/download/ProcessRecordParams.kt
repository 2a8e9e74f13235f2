/*
 * Carries one downloaded JSON record with its page id, page label and lookup flag.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.download

import com.google.gson.JsonObject

data class ProcessRecordParams(val pageId: Long,
                               val pageLabel: String,
                               val jsonRecord: JsonObject,
                               val isLookup: Boolean)
