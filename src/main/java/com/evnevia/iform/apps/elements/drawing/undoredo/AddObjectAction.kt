/*
 * Undoable record of a drawing object added to a layout. Undo removes it with removeChild, and
 * redo adds the same view instance back with addView. It also exposes the object's runtime class
 * and, for image overlays, the class of its uriData.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.objects.DrawingImageOverlay
import com.evnevia.iform.apps.elements.drawing.objects.DrawingObject
import com.evnevia.iform.apps.elements.drawing.objects.layouts.DrawingObjectLayout

internal class AddObjectAction(
    private val layout: DrawingObjectLayout,
    private val drawingObject: DrawingObject
) : Action {

    override fun redo() {
        layout.addView(drawingObject)
    }

    override fun undo() {
        layout.removeChild(drawingObject)
    }

    @Suppress("UNCHECKED_CAST")
    fun getObjectType(): Class<DrawingObject> {
        return drawingObject::class.java as Class<DrawingObject>
    }

    @Suppress("UNCHECKED_CAST")
    fun getUriType(): Class<DrawingViewModel.UriData>? {
        return when (drawingObject) {
            is DrawingImageOverlay -> drawingObject.uriData::class.java as Class<DrawingViewModel.UriData>
            else -> null
        }
    }
}
