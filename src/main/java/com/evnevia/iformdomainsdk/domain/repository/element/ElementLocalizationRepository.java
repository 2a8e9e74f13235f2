/*
 * Saves one triple of two Long values and a list of Localization entries, returning kotlin Unit,
 * so callers get no result value.
 */
package com.evnevia.iformdomainsdk.domain.repository.element;

import com.evnevia.iformdomainsdk.domain.repository.Localization;
import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Triple;
import kotlin.Unit;

public interface ElementLocalizationRepository extends Save<Triple<? extends Long, ? extends Long, ? extends List<? extends Localization>>, Unit> {

}
