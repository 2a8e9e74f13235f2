/*
 * Modification whose update receives a Float rotation value.
 */
package com.evnevia.iform.apps.elements.drawing.objects;

public interface ObjectRotation extends Modification<Float> {
}
