/*
 * Modification whose update receives a Point with integer coordinates.
 */
package com.evnevia.iform.apps.elements.drawing.objects;

import android.graphics.Point;

public interface ObjectSize extends Modification<Point> {
}
