package com.evnevia.iform.apps.elements.drawing.objects;

import org.jetbrains.annotations.Nullable;

/**
 * A single settable property of a drawing object. The value passed to update may be null.
 */
public interface Modification<T> {
   void update(@Nullable T value);
}
