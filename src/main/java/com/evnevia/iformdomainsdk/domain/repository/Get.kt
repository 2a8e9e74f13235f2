package com.evnevia.iformdomainsdk.domain.repository

/**
 * Suspending read taking a key.
 */
interface Get<K, T> {
    suspend fun get(key: K): T
}
