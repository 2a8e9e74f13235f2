/*
 * Modification whose update receives an Integer color value.
 */
package com.evnevia.iform.apps.elements.drawing.objects;

public interface ObjectColor extends Modification<Integer> {
}
