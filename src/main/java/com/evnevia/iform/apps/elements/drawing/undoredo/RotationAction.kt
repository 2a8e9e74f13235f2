/*
 * Undoable rotation that sets a stored angle on ObjectRotation: newAngle on redo and previousAngle
 * on undo. The previous angle is passed first.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.elements.drawing.objects.ObjectRotation

internal class RotationAction(
    private val modification: ObjectRotation,
    private val previousAngle: Float,
    private val newAngle: Float
) : Action {

    override fun redo() {
        modification.update(newAngle)
    }

    override fun undo() {
        modification.update(previousAngle)
    }
}
