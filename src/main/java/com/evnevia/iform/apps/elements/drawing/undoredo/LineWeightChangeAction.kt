/*
 * Undoable line-weight change: redo applies newLineWeight and undo applies previousWeight to the
 * same ObjectLineWeight. The previous value is passed first.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.elements.drawing.objects.ObjectLineWeight

internal class LineWeightChangeAction(
    private val modification: ObjectLineWeight,
    private val previousWeight: Float,
    private val newLineWeight: Float
) : Action {

    override fun redo() {
        modification.update(newLineWeight)
    }

    override fun undo() {
        modification.update(previousWeight)
    }
}
