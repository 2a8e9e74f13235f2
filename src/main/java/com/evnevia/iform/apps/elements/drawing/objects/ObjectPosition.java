/*
 * Modification whose update receives a PointF with float coordinates.
 */
package com.evnevia.iform.apps.elements.drawing.objects;

import android.graphics.PointF;

public interface ObjectPosition extends Modification<PointF> {
}
