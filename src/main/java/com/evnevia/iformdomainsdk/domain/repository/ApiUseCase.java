/*
 * Narrows UseCase so that input K always yields a LocalResponse of T.
 */
package com.evnevia.iformdomainsdk.domain.repository;

public interface ApiUseCase<K, T> extends UseCase<K, LocalResponse<? extends T>> {
}
