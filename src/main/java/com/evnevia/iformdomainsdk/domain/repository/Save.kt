package com.evnevia.iformdomainsdk.domain.repository

/**
 * Suspend-style write taking a key, called from Java with an explicit continuation.
 */
interface Save<K, T> {
    suspend fun save(key: K): T

}
