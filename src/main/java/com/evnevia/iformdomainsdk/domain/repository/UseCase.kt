package com.evnevia.iformdomainsdk.domain.repository

/**
 * Base contract for use cases, executed as a suspend call from Java.
 */
interface UseCase<K, T> {

    suspend fun execute(key: K): T

}
