/*
 * Declares a local Save contract whose input is a Kotlin Triple of two Long values and a list of
 * Localization entries, and which returns Unit.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlistoptions;

import com.evnevia.iformdomainsdk.domain.repository.Localization;
import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Triple;
import kotlin.Unit;

public interface OptionLocalizationLocalRepository extends Save<Triple<? extends Long, ? extends Long, ? extends List<? extends Localization>>, Unit> {
}
