/*
 * Builds icon objects for its parent layout from the icon currently chosen in the view model's
 * drawing data.
 */
package com.evnevia.iform.apps.elements.drawing.objects.layouts

import android.content.Context
import android.util.AttributeSet
import com.evnevia.iform.apps.elements.drawing.copy
import com.evnevia.iform.apps.elements.drawing.setColorFilter
import com.evnevia.iform.apps.elements.drawing.objects.DrawingIcon
import com.evnevia.iform.apps.elements.drawing.objects.DrawingObject

internal class DrawingIconLayout : NonTextDrawingObjectLayout {

    constructor(context : Context, attrs : AttributeSet) : super(context, attrs)

    /**
     * Returns null when no icon or drawable is chosen, so no object is added. Internal icons get
     * the drawing color as a filter, which is applied to the result of copy() rather than to the
     * icon item's own drawable.
     */
    override fun createObject(): DrawingObject? {
        val drawable = viewModel.drawingData.icon.iconItem?.drawable?.let {
            it.copy()
        }
        return if(drawable != null) {
            if(viewModel.drawingData.icon.iconItem!!.isInternal) {
                drawable.setColorFilter(viewModel.drawingData.color)
            }
            DrawingIcon(context, drawable, viewModel.drawingData.icon.iconItem!!.isInternal, viewModel)
        } else {
            null
        }
    }
}
