package com.evnevia.iformdomainsdk.domain.repository;

import kotlin.coroutines.Continuation;

/**
 * Base contract for use cases, executed as a suspend call from Java.
 */
public interface UseCase<K, T> {

    Object execute(K key, Continuation<? super T> continuation);

}
