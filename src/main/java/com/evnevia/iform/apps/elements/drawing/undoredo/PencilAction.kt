/*
 * Undo step for a pencil stroke. It moves the DrawingView's pointer back on undo and forward again
 * on redo.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.elements.drawing.DrawingView

internal class PencilAction(private val drawingView: DrawingView) : Action {

    override fun redo() {
        drawingView.increasePointer()
    }

    override fun undo() {
        drawingView.decreasePointer()
    }
}
