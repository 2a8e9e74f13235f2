package com.evnevia.iformdomainsdk.domain.repository

/**
 * Suspend-style update taking a key, called from Java with an explicit continuation.
 */
interface Update<K, T> {
    suspend fun update(key: K): T
}
