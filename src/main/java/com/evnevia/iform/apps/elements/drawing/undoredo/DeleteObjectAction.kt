/*
 * Undoable deletion, the mirror of AddObjectAction. Redo removes the object with removeChild, and
 * undo puts the same view instance back with addView.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.elements.drawing.objects.DrawingObject
import com.evnevia.iform.apps.elements.drawing.objects.layouts.DrawingObjectLayout

internal class DeleteObjectAction(
    private val layout: DrawingObjectLayout,
    private val drawingObject: DrawingObject
) : Action {
    override fun redo() {
        layout.removeChild(drawingObject)
    }

    override fun undo() {
        layout.addView(drawingObject)
    }
}
