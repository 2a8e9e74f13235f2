package com.evnevia.iformdomainsdk.domain.repository;

import kotlin.coroutines.Continuation;

/**
 * Suspend-style read taking a key, called from Java with an explicit continuation.
 */
public interface Get<K, T> {
    Object get(K key, Continuation<? super T> continuation);
}
