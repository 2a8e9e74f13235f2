package com.evnevia.iformdomainsdk.domain.repository;

import kotlin.coroutines.Continuation;

/**
 * Suspend-style delete, called from Java with an explicit continuation.
 */
public interface Delete<K, T> {
    Object delete(K key, Continuation<? super T> continuation);
}
