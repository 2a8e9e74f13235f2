/*
 * Turns a downloaded JSON record into a Record plus one Datafield per element value, or into a
 * list of failures. execute builds the Record from the whole object. For each other key it looks
 * up the element on the page and has a factory-made DownloadField convert the value. Results go
 * into two shared queues, and a single failure makes the whole result an Error.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.download

import com.google.gson.JsonPrimitive
import com.evnevia.iformdomainsdk.domain.repository.FailureData
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.datafield.Datafield
import com.evnevia.iformdomainsdk.domain.repository.element.ElementLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.Record
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProcessRecordUseCase(private val elementLocalRepository: ElementLocalRepository,
                           private val downloadFieldFactory: DownloadField.Factory,
                           private val ioDispatcher: CoroutineDispatcher): UseCase<ProcessRecordParams, ProcessedRecord> {

    override suspend fun execute(params: ProcessRecordParams): ProcessedRecord {
        val record = Record.toRecord(params.jsonRecord, params.pageId, params.isLookup)
        // These are concurrent queues because the adds happen inside coroutines launched on
        // ioDispatcher.
        val datafields = ConcurrentLinkedQueue<Datafield>()
        val errors = ConcurrentLinkedQueue<LocalResponse.Failure>()

        val list = params.jsonRecord.entrySet()
        val jobs = mutableListOf<Job>()
        list.forEach {
            // Keys in Record.RECORD_KEYS are skipped; every other key is treated as an element
            // name on this page.
            if (!Record.RECORD_KEYS.contains(it.key)) {
                // Each lookup and conversion runs on ioDispatcher, and its job is kept in jobs.
                withContext(ioDispatcher) {
                    val job = launch {
                        val elementQuintuple = elementLocalRepository.getIdDataTypeFromNamePageId(it.key, params.pageId)
                        // An unknown name adds a failure but does not stop the loop, so every
                        // unknown name is reported.
                        if (elementQuintuple == null) {
                            errors.add(LocalResponse.Failure("Unable to identify element with name '${it.key}'", pageId = params.pageId))
                        } else {
                            val downloadField = downloadFieldFactory.createDownloadField(elementQuintuple.first, elementQuintuple.second, params.isLookup)
                            // Blank strings are skipped unless the second value is 6: "" with
                            // second value 3 adds nothing, while "" with 6 still goes to getValue.
                            if (elementQuintuple.second != 6 && it.value is JsonPrimitive && it.value.asJsonPrimitive.isString && it.value.asString.isEmpty()) {
                                // Element value is blank, no need to create a datafield record for it.
                            } else {
                                val fieldValueResponse = downloadField.getValue(it.value)
                                if (fieldValueResponse is LocalResponse.Success) {
                                    datafields.add(Datafield(params.pageId, elementQuintuple.first, -1, fieldValueResponse.data))
                                } else if (fieldValueResponse is LocalResponse.Failure) {
                                    // The failure is tagged with this page and an ElementFailure
                                    // naming the element by its third value, or by the JSON key
                                    // when that is null.
                                    fieldValueResponse.pageId = params.pageId
                                    fieldValueResponse.failureData = FailureData.ElementFailure(
                                            elementQuintuple.third ?: it.key,
                                            params.pageId, params.pageLabel)
                                    errors.add(fieldValueResponse)
                                }
                            }
                        }
                    }
                    jobs.add(job)
                }
            }
        }
        // Waits for every launched job so both queues are final before they are read.
        jobs.joinAll()

        // Any failure drops all datafields: two good fields and one unknown name give an Error
        // with one entry.
        return if (errors.isEmpty()) {
            // parentPageId is read from the record's parent_page_id member.
            ProcessedRecord.Success(record = record, datafields = datafields.toList(), parentPageId = params.jsonRecord["parent_page_id"].asLong)
        } else {
            ProcessedRecord.Error(list = errors.toList())
        }
    }
}
