package com.evnevia.iform.apps.elements.drawing.undoredo

/**
 * One user action kept by [UndoRedoManager]: undo reverts it, redo applies it again.
 */
interface Action {
    fun undo()
    fun redo()
}
