/*
 * Holds three server-id lists: ids at the max modified date, older ids, and all ids.
 */
package com.evnevia.iformdomainsdk.domain.repository.lookupheader

data class LocalLookupClientIds(
    val lookupServerIdsEqualToMaxModifiedDate: List<Long>,
    val lookupServerIdsOlderThanMaxModifiedDate: List<Long>,
    val allServerIds: List<Long>,
)
