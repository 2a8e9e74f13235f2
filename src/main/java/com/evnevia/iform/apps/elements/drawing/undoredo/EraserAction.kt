/*
 * Undo step for an eraser stroke. It only moves the DrawingView's pointer back on undo and forward
 * on redo.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.elements.drawing.DrawingView

internal class EraserAction(private val drawingView: DrawingView) : Action {

    override fun redo() {
        drawingView.increasePointer()
    }

    override fun undo() {
        drawingView.decreasePointer()
    }
}
