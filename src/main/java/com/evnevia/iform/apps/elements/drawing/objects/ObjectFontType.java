/*
 * Modification whose update receives an Integer font type value.
 */
package com.evnevia.iform.apps.elements.drawing.objects;

public interface ObjectFontType extends Modification<Integer> {
}
