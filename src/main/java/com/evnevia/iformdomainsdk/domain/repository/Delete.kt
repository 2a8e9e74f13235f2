package com.evnevia.iformdomainsdk.domain.repository

/**
 * Suspending delete taking a key.
 */
interface Delete<K, T> {
    suspend fun delete(key: K): T
}
