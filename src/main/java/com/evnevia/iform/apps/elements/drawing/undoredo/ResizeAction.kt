/*
 * Undoable resize. Widths and heights are kept as ints and packed into a new Point(width, height)
 * on each redo or undo for ObjectSize.update.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import android.graphics.Point
import com.evnevia.iform.apps.elements.drawing.objects.ObjectSize

internal class ResizeAction(
    private val modification: ObjectSize,
    private val previousWidth: Int,
    private val previousHeight: Int,
    private val newWidth: Int,
    private val newHeight: Int
) : Action {

    override fun redo() {
        modification.update(Point(newWidth, newHeight))
    }

    override fun undo() {
        modification.update(Point(previousWidth, previousHeight))
    }
}
