/*
 * Undoable text-size change: redo applies newSize and undo applies previousSize, both floats,
 * through ObjectTextSize.update.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.elements.drawing.objects.ObjectTextSize

internal class TextSizeChangeAction(
    private val modification: ObjectTextSize,
    private val previousSize: Float,
    private val newSize: Float
) : Action {

    override fun redo() {
        modification.update(newSize)
    }

    override fun undo() {
        modification.update(previousSize)
    }
}
