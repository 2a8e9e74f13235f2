package com.evnevia.iform.apps.elements.drawing.objects;

/**
 * A single settable property of a drawing object.
 */
public interface Modification<T> {
   void update(T value);
}
