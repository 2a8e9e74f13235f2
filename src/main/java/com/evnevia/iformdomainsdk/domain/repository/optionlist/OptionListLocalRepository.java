/*
 * Declares a local Save contract for a list of OptionList items that returns Kotlin Unit, so it
 * yields no value.
 */
package com.evnevia.iformdomainsdk.domain.repository.optionlist;

import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Unit;

public interface OptionListLocalRepository extends Save<List<? extends OptionList>, Unit> {
}
