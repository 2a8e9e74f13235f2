package com.evnevia.iformdomainsdk.domain.repository.lookupheader;

import com.evnevia.iformdomainsdk.domain.LookupHeaderParams;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Local lookups that resolve page and server identifiers to local record ids for lookup headers.
 */
public interface LookupHeaderHelperLocalRepository {
    /**
     * Returns local record ids for every record of the page, with no server id filter.
     */
    Object getLocalRecordIdsForPage(long pageId, Continuation<? super List<Long>> $completion);

    /**
     * Narrows the page's local record ids to those matching the given server ids.
     */
    Object getLocalRecordIdsForPageAndServerIds(long pageId, List<Long> serverIds, Continuation<? super List<Long>> $completion);

    Object getLookupHeaderParams(long id, Continuation<? super LookupHeaderParams> $completion);

    /**
     * Result type is LocalLookupClientIds, distinct from the plain id lists above.
     */
    Object getClientIds(long id, Continuation<? super LocalLookupClientIds> $completion);
}
