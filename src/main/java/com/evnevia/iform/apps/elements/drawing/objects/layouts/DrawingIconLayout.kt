package com.evnevia.iform.apps.elements.drawing.objects.layouts

import android.content.Context
import android.util.AttributeSet
import com.evnevia.iform.apps.elements.drawing.copy
import com.evnevia.iform.apps.elements.drawing.setColorFilter
import com.evnevia.iform.apps.elements.drawing.objects.DrawingIcon
import com.evnevia.iform.apps.elements.drawing.objects.DrawingObject

class DrawingIconLayout : NonTextDrawingObjectLayout {

    constructor(context : Context, attrs : AttributeSet) : super(context, attrs)

    /**
     * Returns null when no icon is selected. The drawable is a copy, so tinting it leaves the
     * shared icon unchanged.
     */
    override fun createObject(): DrawingObject? {
        val drawable = viewModel.getDrawingData().getIcon().getIconItem()?.drawable?.let {
            it.copy()
        }
        return if(drawable != null) {
            // Only internal icons take the current drawing colour; other icons keep their own
            // colours.
            if(viewModel.getDrawingData().getIcon().getIconItem()!!.isInternal()) {
                drawable.setColorFilter(viewModel.getDrawingData().getColor())
            }
            DrawingIcon(context, drawable, viewModel.getDrawingData().getIcon().getIconItem()!!.isInternal(), viewModel)
        } else {
            null
        }
    }
}
