package com.evnevia.iformdomainsdk.domain.repository

/**
 * Suspending update taking a key.
 */
interface Update<K, T> {
    suspend fun update(key: K): T
}
