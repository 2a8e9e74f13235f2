/*
 * Saves processed records in two passes. First it looks up each lookup record by page id and
 * server id and hands any local id found to the delete use case. Then it inserts all records in
 * one call and batches the datafields of the returned items into a single insert.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.download

import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.datafield.DatafieldLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.record.RecordLocalRepository

class SaveProcessedRecordsUseCase(
        private val recordLocalRepository: RecordLocalRepository ,
        private val datafieldLocalRepository: DatafieldLocalRepository ,
        private val mediaLocalRepository: MediaLocalRepository ,
        private val deleteRecordUseCase: UseCase<Long, Unit> ) :
        UseCase<List<ProcessedRecord.Success> , Unit> {

    override suspend fun execute(params: List<ProcessedRecord.Success>) {
        for ( item in params ) {
            // if database already has the record, delete that record and insert new one.
            if ( item.record.isLookup ) {
                // A null result means no local copy exists, so nothing is deleted.
                recordLocalRepository.getRecordIdFromPageIdServerId(item.record.pageId , item.record.serverId )?.let { recordId ->
                    deleteRecordUseCase.execute(recordId)
                }
            }
        }

        // All deletes finish first, so they cannot remove the rows inserted here.
        recordLocalRepository.insertProcessedRecords(params).map { it.datafields }
            .flatten().let {
                datafieldLocalRepository.insertDatafields(it , mediaLocalRepository)
            }
    }

}
