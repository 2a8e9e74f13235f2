/*
 * Undoable font change applied through ObjectFontType. The constructor takes the previous font
 * first, then the new one.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.elements.drawing.objects.ObjectFontType

internal class FontChangeAction(
    private val modification: ObjectFontType,
    private val previousFont: Int,
    private val newFont: Int
) : Action {

    override fun redo() {
        modification.update(newFont)
    }

    override fun undo() {
        modification.update(previousFont)
    }
}
