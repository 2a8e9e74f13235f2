/*
 * Declares a Delete contract that takes a Kotlin Pair of a Long and a String and returns Unit.
 */
package com.evnevia.iformdomainsdk.domain.repository.page;

import com.evnevia.iformdomainsdk.domain.repository.Delete;

import kotlin.Pair;
import kotlin.Unit;

public interface PageAttributeUserPrefsRepository extends Delete<Pair<? extends Long, ? extends String>, Unit> {
}
