package com.evnevia.iformdomainsdk.domain.repository;

import kotlin.coroutines.Continuation;

/**
 * Suspend-style write taking a key, called from Java with an explicit continuation.
 */
public interface Save<K, T> {
    Object save(K key, Continuation<? super T> continuation);

}
