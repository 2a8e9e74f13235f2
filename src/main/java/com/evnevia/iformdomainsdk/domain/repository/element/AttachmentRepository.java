/*
 * Saves a pair of a String and an okio BufferedSource, and gives back a String result.
 */
package com.evnevia.iformdomainsdk.domain.repository.element;

import com.evnevia.iformdomainsdk.domain.repository.Save;

import kotlin.Pair;

import okio.BufferedSource;

public interface AttachmentRepository extends Save<Pair<? extends String, ? extends BufferedSource>, String> {

}
