/*
 * Modification whose update receives any CharSequence as new content.
 */
package com.evnevia.iform.apps.elements.drawing.objects;

public interface ObjectTextContent extends Modification<CharSequence> {
}
