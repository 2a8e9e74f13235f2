/*
 * Uploads every record that is ready for upload, one after another on the IO dispatcher, and
 * returns the failures. It first runs the repository's integrity check for missing parent server
 * ids. It then reports the count of ready records to the callback and runs the upload use case for
 * each id with the given token. The first Error response adds its errors to the result and ends
 * the loop, while Success or null responses add nothing.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.upload

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.TotalToProcessCallback
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.record.RecordLocalRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class UploadAllReadyRecordsSynchronouslyUseCase(
    private val recordLocalRepository: RecordLocalRepository,
    private val uploadRecordUseCase: UseCase<UploadRecordParams, UploadRecordResponse?>,
    private val totalToProcessCallback: TotalToProcessCallback,
    private val ioDispatcher: CoroutineDispatcher
) : UseCase<String, List<LocalResponse.Failure>> {

    override suspend fun execute(token: String): List<LocalResponse.Failure> {

        var uploadRecordUseCaseResponse: UploadRecordResponse?

        return mutableListOf<LocalResponse.Failure>().apply {
            withContext(ioDispatcher) {
                recordLocalRepository.dataIntegrityCheckForMissingParentServerIds()
                with(recordLocalRepository.getRecordIdsReadyForUpload()) {
                    // The total is the count of all ready ids, even when an error stops the loop
                    // early; for example, 5 can be reported while only 2 are tried.
                    totalToProcessCallback.total(size)
                    forEach {
                        uploadRecordUseCaseResponse = uploadRecordUseCase.execute(
                            UploadRecordParams(
                                it,
                                token
                            )
                        )
                        when (uploadRecordUseCaseResponse) {
                            is UploadRecordResponse.Success -> {
                                // Do nothing at this point in time
                            }
                            is UploadRecordResponse.Error -> {
                                // the first failing record stops the remaining uploads
                                addAll((uploadRecordUseCaseResponse as UploadRecordResponse.Error).errors)
                                // Leaves withContext, not just this forEach step, so later ids are
                                // never sent, and the list built so far is returned.
                                return@withContext
                            }
                            else -> {
                                // do nothing
                            }
                        }
                    }
                }
            }
        }
    }

}
