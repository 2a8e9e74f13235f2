package com.evnevia.iformdomainsdk.domain.repository

/**
 * Suspend-style delete, called from Java with an explicit continuation.
 */
interface Delete<K, T> {
    suspend fun delete(key: K): T
}
