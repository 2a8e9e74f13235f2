/*
 * Undoable background change. Redo hands newEvent and undo hands previousEvent back to the view
 * model's handleBackgroundEvent, each as a whole stored event.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.elements.drawing.DrawingViewModel

internal class BackgroundAction(
    private val viewModel: DrawingViewModel,
    private val newEvent: DrawingViewModel.BackgroundEvent,
    private val previousEvent: DrawingViewModel.BackgroundEvent
) : Action {

    override fun redo() {
        viewModel.handleBackgroundEvent(newEvent)
    }

    override fun undo() {
        viewModel.handleBackgroundEvent(previousEvent)
    }

    @Suppress("UNCHECKED_CAST")
    fun getUriType(): Class<DrawingViewModel.UriData> {
        return newEvent.uriData::class.java as Class<DrawingViewModel.UriData>
    }
}
