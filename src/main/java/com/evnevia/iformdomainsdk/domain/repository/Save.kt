package com.evnevia.iformdomainsdk.domain.repository

/**
 * Suspending write taking a key.
 */
interface Save<K, T> {
    suspend fun save(key: K): T

}
