/*
 * One suspending sync action whose result type T is chosen separately for each step.
 */
package com.evnevia.iformdomainsdk.domain.syncstep

interface SyncStep<T> {
    suspend fun perform(): T
}
