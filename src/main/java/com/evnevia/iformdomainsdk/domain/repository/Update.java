package com.evnevia.iformdomainsdk.domain.repository;

import kotlin.coroutines.Continuation;

/**
 * Suspend-style update taking a key, called from Java with an explicit continuation.
 */
public interface Update<K, T> {
    Object update(K key, Continuation<? super T> continuation);
}
