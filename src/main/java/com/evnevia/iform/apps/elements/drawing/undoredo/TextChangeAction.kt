/*
 * Undoable text edit: redo applies newText and undo applies previousText to the same
 * ObjectTextContent, as whole CharSequence values.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.elements.drawing.objects.ObjectTextContent

internal class TextChangeAction(
    private val modification: ObjectTextContent,
    private val previousText: CharSequence,
    private val newText: CharSequence
) : Action {

    override fun redo() {
        modification.update(newText)
    }

    override fun undo() {
        modification.update(previousText)
    }
}
