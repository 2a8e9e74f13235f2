/*
 * Uploads every ready record in waves. Parents lacking a server id or below status 100 go first,
 * then records whose parents now have server ids, repeating until a wave yields no further
 * children. Each wave uploads its ids concurrently and waits for all of them, so a child starts
 * only after its parent has a server id. Errors from every wave are collected into one returned
 * list, and the total count is reported once before any upload.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.upload

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.TotalToProcessCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.record.RecordLocalRepository

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Uploads all ready records, processing multiple records async and in parallel
 */
class UploadAllReadyRecordsUseCase(
    private val recordLocalRepository: RecordLocalRepository,
    private val uploadRecordUseCase: UseCase<UploadRecordParams, UploadRecordResponse>,
    private val totalToProcessCallback: TotalToProcessCallback,
    private val ioDispatcher: CoroutineDispatcher,
) :
    UseCase<String, List<LocalResponse.Failure>> {
    /**
     *
     * REQUIREMENTS
     * - Process all Parents Async and in Parallel
     * - Process each tree Sequential
     * - Report Tree errors to a central location
     */

    override suspend fun execute(params: String): List<LocalResponse.Failure> {
        // Shared by all waves and returned even when the block exits early.
        val errors = arrayListOf<LocalResponse.Failure>()
        withContext(ioDispatcher) {
            recordLocalRepository.dataIntegrityCheckForMissingParentServerIds()
            totalToProcessCallback.total(recordLocalRepository.getCountRecordsReadyForUpload().toInt())

            // get all parent Records marked ready
            val readyOrPartial = recordLocalRepository.getAllParentRecordsReadyOrPartialUpload()
            val allParents = readyOrPartial
                .filter {
                    // skip parents that already have a serverId and an upload status of 100 or more
                    when {
                        // Example: serverId 55 with status 150 is dropped, while serverId 0 with
                        // status 150 is kept.
                        it.serverId == 0L -> true
                        it.uploadStatus < 100 -> true
                        else -> false
                    }
                }
                .map { it.id }
            val allPartial = readyOrPartial
                .filter {
                    // Status exactly 200 puts the parent's existing server id straight into the
                    // lookup, so its children are found without uploading the parent again.
                    it.uploadStatus == 200
                }.map { it.serverId }.toMutableList()
            uploadReadyParents(
                allParents,
                params
            ).let {
                errors.addAll(it.filterIsInstance<UploadRecordResponse.Error>()
                    .flatMap { error -> error.errors })

                // Each successful upload adds the server id read from the response's id field,
                // letting children of new parents be found next.
                allPartial.addAll(it.filterIsInstance<UploadRecordResponse.Success>()
                    .map { responses ->
                        responses.jsonResponse.get("id").asLong
                    })
            }

            // upload all records with a missing parent if serverId has been added
            recordLocalRepository.getRecordIsWithParentServerIds(allPartial)
                .let { recordsToMigrate ->
                    if (recordsToMigrate.isEmpty())
                        // Leaves only the withContext block, so the errors gathered so far are
                        // still returned.
                        return@withContext

                    // Upload all records with a parent server id
                    var result = uploadReadyParents(
                        recordsToMigrate,
                        params
                    )

                    // continually upload all partial records
                    loop@ while (true) {
                        errors.addAll(result.filterIsInstance<UploadRecordResponse.Error>()
                            .flatMap { error -> error.errors })

                        // Only the latest wave's new server ids are used, so each tree level is
                        // queried once; the loop ends when none of them has waiting records.
                        recordLocalRepository.getRecordIsWithParentServerIds(
                            result.filterIsInstance<UploadRecordResponse.Success>()
                                .map { responses ->
                                    responses.jsonResponse.get("id").asLong
                                }
                        ).let {
                            if (it.isEmpty())
                                break@loop
                            result = uploadReadyParents(
                                it,
                                params
                            )
                        }
                    }
                }
        }
        return errors
    }

    /**
     * Starts one async upload per id inside coroutineScope and returns results in input order; an
     * exception from any upload cancels the others and is rethrown.
     */
    suspend fun uploadReadyParents(
        readyParents: List<Long>,
        deviceId: String
    ): List<UploadRecordResponse> =
        if (readyParents.isNotEmpty())
            coroutineScope {
                readyParents.map {
                    async {
                        uploadRecordUseCase.execute(
                            UploadRecordParams(it, deviceId)
                        )
                    }
                }.awaitAll()
            }
        else {
            // An empty id list returns at once without opening a scope.
            ArrayList()
        }
}
