/*
 * Saves a batch of Long, Long, String triples in one call and returns kotlin Unit, so no value
 * comes back.
 */
package com.evnevia.iformdomainsdk.domain.repository.element;

import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Triple;
import kotlin.Unit;

public interface ElementDynamicAttributeRepository extends Save<List<? extends Triple<? extends Long, ? extends Long, ? extends String>>, Unit> {
}
