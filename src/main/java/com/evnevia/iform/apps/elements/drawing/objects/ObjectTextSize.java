package com.evnevia.iform.apps.elements.drawing.objects;

/**
 * Modification whose update receives a Float text size value.
 */
public interface ObjectTextSize extends Modification<Float> {
}
