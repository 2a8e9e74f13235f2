/*
 * Combines Save and Get: a save takes a list of Long and String pairs and returns Unit, while a
 * read takes a single Long and returns DynamicAttribute items.
 */
package com.evnevia.iformdomainsdk.domain.repository.page;

import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute;
import com.evnevia.iformdomainsdk.domain.repository.Get;
import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

public interface PageDynamicAttributeRepository extends Save<List<? extends Pair<? extends Long, ? extends String>>, Unit>, Get<Long, List<? extends DynamicAttribute>> {
}
