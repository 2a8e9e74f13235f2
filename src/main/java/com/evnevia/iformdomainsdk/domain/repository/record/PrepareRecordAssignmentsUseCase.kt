/*
 * Decides which server-assigned records must be downloaded, and which local copies must be removed
 * first. For each page it reads the page's dynamic attributes to see whether assigned records may
 * be refreshed. Top-level records with no local copy are always selected. With refresh allowed,
 * records that the local repository reports as needing an update are also selected, and their
 * local copies are deleted. It returns the selections grouped by page, plus every assignment id it
 * saw.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import com.google.gson.JsonPrimitive
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.page.PageDynamicAttributeRepository
import com.evnevia.iformdomainsdk.domain.repository.record.download.DownloadAndProcessParams
import com.evnevia.iformdomainsdk.domain.repository.userheader.AssignedRecord
import com.evnevia.iformdomainsdk.domain.repository.userheader.RecordAssignment

class PrepareRecordAssignmentsUseCase(
    private val pageDynamicAttributeRepository: PageDynamicAttributeRepository,
    private val recordLocalRepository: RecordLocalRepository,
    deleteRecordUseCase: UseCase<Long, Unit>,
) : UseCase<@JvmSuppressWildcards List<RecordAssignment>, DownloadAndProcessParams> {
    private val deleteRecordUseCase: UseCase<Long, Unit> = deleteRecordUseCase

    override suspend fun execute(parameter: List<RecordAssignment>): DownloadAndProcessParams {
        val assignedRecords = mutableListOf<RecordAssignment>()

        // Holds assignment ids, not local record ids, of the records chosen for download.
        val localRecords: MutableSet<Long> = mutableSetOf()

        // Collects the id of every assignment visited, including nested and unselected ones; the
        // set drops duplicates.
        val assignmentKeys: MutableSet<Long> = mutableSetOf()

        // Local record ids whose stale copies are deleted before the result is returned.
        val deleteAssignments: MutableList<Long> = mutableListOf()

        parameter.forEach { recordAssignment ->
            val compulsoryAttributes =
                pageDynamicAttributeRepository.get(recordAssignment.serverRecordPageId)
            val attribute =
                compulsoryAttributes.firstOrNull { it.attributeName.equals("update_assigned_completed_records", true) }

            // Only a JSON boolean true enables refresh; a missing attribute, the string "true" or
            // false all yield false.
            val isAllowedToUpdate = attribute?.value is JsonPrimitive &&
                    attribute.value.asJsonPrimitive.isBoolean &&
                    attribute.value.asJsonPrimitive.asBoolean
            if (isAllowedToUpdate) {
                recordAssignment.assignedRecords.forEach { assignedRecord ->
                    assignmentKeys.add(assignedRecord.assignmentId)
                    // Only top-level records, with both top ids zero, can be selected; nested
                    // records contribute just their assignment key.
                    if (assignedRecord.serverRecordTopPageId == 0L && assignedRecord.serverRecordTopRecordId == 0L) {
                        val serverPageRecord = recordLocalRepository.getRecordIdFromPageIdServerId(
                            recordAssignment.serverRecordPageId,
                            assignedRecord.serverRecordId
                        )
                        // Only records already stored locally are asked whether they need an update
                        val shouldUpdateAssignedRecord = serverPageRecord != null &&
                            recordLocalRepository.shouldUpdateAssignedRecord(
                                assignedRecord.serverRecordId,
                                recordAssignment.serverRecordPageId
                            )

                        // Not stored locally means a fresh download; stored and flagged means
                        // re-download after deleting the old copy.
                        if (serverPageRecord == null || shouldUpdateAssignedRecord) {
                            localRecords.add(assignedRecord.assignmentId)
                            serverPageRecord?.let { deleteAssignments.add(it) }
                        }
                    }
                }
            } else {
                recordAssignment.assignedRecords.forEach { assignedRecord ->
                    assignmentKeys.add(assignedRecord.assignmentId)

                    if (assignedRecord.serverRecordTopPageId == 0L && assignedRecord.serverRecordTopRecordId == 0L) {
                        val serverPageRecord = recordLocalRepository.getRecordIdFromPageIdServerId(
                            recordAssignment.serverRecordPageId,
                            assignedRecord.serverRecordId
                        )
                        // Without the flag, a record already stored locally is never downloaded
                        // again.
                        if (serverPageRecord == null) {
                            localRecords.add(assignedRecord.assignmentId)
                        }
                    }
                }
            }
        }

        // A second pass regroups the selected ids by page in input order, and leaves out pages
        // with nothing selected.
        parameter.forEach { recordAssignment ->
            val list =
                recordAssignment.assignedRecords.filter { it.assignmentId in localRecords }
            if (list.isNotEmpty()) {
                val assignment = RecordAssignment(
                    serverRecordPageId = recordAssignment.serverRecordPageId,
                    assignedRecords = list
                )
                assignedRecords.add(assignment)
            }
        }

        // Deletions run one by one and only after every page has been examined, so the selection
        // lookups above still see the old rows.
        deleteAssignments.forEach {
            deleteRecordUseCase.execute(it)
        }

        // The key list keeps first-seen order because a mutableSetOf set preserves insertion
        // order.
        return DownloadAndProcessParams(assignedRecords, assignmentKeys.toMutableList())
    }
}
