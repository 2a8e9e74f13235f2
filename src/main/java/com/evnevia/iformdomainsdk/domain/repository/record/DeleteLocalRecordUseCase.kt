/*
 * Deletes one locally stored record and its child records on the IO dispatcher unless another
 * dispatcher is given. A record with a pending post-processing entry is left in place. Otherwise
 * the record's timer preference entry is cleared and its media files and datafields are removed.
 * Its children then go through the same steps, and the record itself is deleted last.
 */
package com.evnevia.iformdomainsdk.domain.repository.record

import android.content.Context
import android.util.Log
import com.evnevia.iformdomainsdk.data.Iform
import com.evnevia.iformdomainsdk.data.repositoryimplementations.media.MediaFileSystemRepository
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.datafield.DatafieldLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalParams
import com.evnevia.iformdomainsdk.domain.repository.postprocessing.PostProcessingLocalRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteLocalRecordUseCase(
    private val recordLocalRepository: RecordLocalRepository,
    private val datafieldLocalRepository: DatafieldLocalRepository,
    private val postProcessingLocalRepository: PostProcessingLocalRepository,
    private val mediaLocalRepository: MediaFileSystemRepository,
    private val packageName: String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) :
    UseCase<Long, Unit> {

    private val TAG = "DeleteLocalRecord"

    override suspend fun execute(data: Long) {

        withContext(ioDispatcher) {
            // Records still awaiting post-processing are kept
            if (postProcessingLocalRepository.recordHasPostProcessingRecord(data)) {
                return@withContext
            }

            // Timer state is kept per record under the record id as a string, so id 42 uses the
            // key "42"; Iform.context must be set before this runs.
            val sharedPreferences = Iform.context!!.getSharedPreferences(
                "$packageName.preference_file_timers", Context.MODE_PRIVATE
            )
            sharedPreferences.edit().remove(data.toString()).apply()

            val datafields = datafieldLocalRepository.getDatafieldIdsForMediaTypes(data)
            datafields.forEach {
                // The first value of each pair is the media lookup key; a null file means there is
                // nothing to delete.
                val file = mediaLocalRepository.get(MediaLocalParams(it.first, false))
                Log.e(TAG, "file: $file")
                file?.let { file -> mediaLocalRepository.deleteFile(file) }
            }
            datafieldLocalRepository.deleteDatafields(data)
            val children = recordLocalRepository.getAllChildRecordIds(data)
            // Each child gets its own post-processing check, so a pending child stays even after
            // its parent is deleted.
            for (child in children) {
                execute(child)
            }
            recordLocalRepository.delete(data)
        }
    }
}
