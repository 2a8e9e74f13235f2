package com.evnevia.iformdomainsdk.domain.repository.elementdependency;

import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Saves a whole list of dependencies in one call and returns Unit, so callers get no per-item
 * result.
 */
public interface ElementDependencyLocalRepository extends Save<List<? extends ElementDependency>, Unit> {
    /**
     * Suspend function compiled for Java, so the Object return may be a suspension marker rather
     * than Unit.
     */
    Object deleteExistingDependenciesForPage(long pageId, Continuation<? super Unit> $completion);
}
