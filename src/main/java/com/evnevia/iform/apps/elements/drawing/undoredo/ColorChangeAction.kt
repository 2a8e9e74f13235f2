/*
 * Undoable colour change: redo sets newColor and undo sets previousColor on the same ObjectColor.
 * The constructor takes the new colour first.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.elements.drawing.objects.ObjectColor

internal class ColorChangeAction(
    private val modification: ObjectColor,
    private val newColor: Int,
    private val previousColor: Int
) : Action {

    override fun redo() {
        modification.update(newColor)
    }

    override fun undo() {
        modification.update(previousColor)
    }
}
