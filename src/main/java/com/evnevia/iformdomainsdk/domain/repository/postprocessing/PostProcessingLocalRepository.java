/*
 * Suspending local store for post-processing records: records are inserted and removed as whole
 * objects, listed by an action string, and checked for by a long record id.
 */
package com.evnevia.iformdomainsdk.domain.repository.postprocessing;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PostProcessingLocalRepository {
    Object getPostProcessingRecordsForAction(String action, Continuation<? super List<PostProcessingRecord>> continuation);

    Object insertPostProcessingRecord(PostProcessingRecord postProcessingRecord, Continuation<? super Unit> continuation);

    Object recordHasPostProcessingRecord(long recordID, Continuation<? super Boolean> continuation);

    Object removePostProcessingRecord(PostProcessingRecord postProcessingRecord, Continuation<? super Unit> continuation);
}
