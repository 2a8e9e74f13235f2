/*
 * Suspending local store for post-processing records: records are inserted and removed as whole
 * objects, listed by an action string, and checked for by a long record id.
 */
package com.evnevia.iformdomainsdk.domain.repository.postprocessing

interface PostProcessingLocalRepository {
    suspend fun getPostProcessingRecordsForAction(action: String): List<PostProcessingRecord>

    suspend fun insertPostProcessingRecord(postProcessingRecord: PostProcessingRecord)

    suspend fun recordHasPostProcessingRecord(recordID: Long): Boolean

    suspend fun removePostProcessingRecord(postProcessingRecord: PostProcessingRecord)
}
