package com.evnevia.iformdomainsdk.domain.repository

/**
 * Base contract for use cases, executed as a suspend call.
 */
interface UseCase<in K, out T> {

    suspend fun execute(params: K): T

}
