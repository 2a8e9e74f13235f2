/*
 * Declares a Save contract that takes a Kotlin Pair of one Long and a list of Localization entries
 * and returns Unit.
 */
package com.evnevia.iformdomainsdk.domain.repository.page;

import com.evnevia.iformdomainsdk.domain.repository.Localization;
import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

public interface PageLocalizationRepository extends Save<Pair<? extends Long, ? extends List<? extends Localization>>, Unit> {
}
