package com.evnevia.iform.apps.elements.drawing.objects.layouts

import android.graphics.Path
import android.graphics.RectF

/**
 * Told by ShapeDrawView when a dragged shape is finished: its bounds and its path relative to
 * them.
 */
interface ShapeCompletionListener {
    fun shapeCompleted(shapeRect: RectF, shapePath: Path)
}
