/*
 * Undoable move. It stores both coordinate pairs as floats and builds a new PointF on every redo
 * or undo for ObjectPosition.update.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import android.graphics.PointF
import com.evnevia.iform.apps.elements.drawing.objects.ObjectPosition

internal class MoveAction(
    private val modification: ObjectPosition,
    private val previousX: Float,
    private val previousY: Float,
    private val newX: Float,
    private val newY: Float
) : Action {

    override fun redo() {
        modification.update(PointF(newX, newY))
    }

    override fun undo() {
        modification.update(PointF(previousX, previousY))
    }
}
