/*
 * One suspending sync action whose result type T is chosen separately for each step.
 */
package com.evnevia.iformdomainsdk.domain.syncstep;

import kotlin.coroutines.Continuation;

public interface SyncStep<T> {
    Object perform(Continuation<? super T> continuation);
}
