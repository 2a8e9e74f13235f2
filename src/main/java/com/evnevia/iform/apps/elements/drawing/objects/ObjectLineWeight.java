/*
 * Modification whose update receives a Float line weight value.
 */
package com.evnevia.iform.apps.elements.drawing.objects;

public interface ObjectLineWeight extends Modification<Float> {
}
