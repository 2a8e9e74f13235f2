/*
 * Holds the result of processing one record: either a success carrying the record, its datafields
 * and parent page id, or a list of failures.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.download

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.record.Record

sealed class ProcessedRecord {
    data class Success(val record: Record, val datafields: List<Datafield>, val parentPageId: Long): ProcessedRecord()
    data class Error(val list: List<LocalResponse.Failure>): ProcessedRecord()
}
