package com.evnevia.iformdomainsdk.domain.repository

/**
 * Suspend-style read taking a key, called from Java with an explicit continuation.
 */
interface Get<K, T> {
    suspend fun get(key: K): T
}
