package com.evnevia.iform.apps.elements.drawing.dialogs

import android.graphics.drawable.Drawable

/**
 * Each entry carries the drawable shown in the grid; icons also carry a color and an internal
 * flag.
 */
sealed class ChooserItem(val drawable: Drawable) {

    class ShapeItem(drawable: Drawable) : ChooserItem(drawable)
    class IconItem(val isInternal: Boolean, val color: Int, drawable: Drawable) : ChooserItem(drawable)
}
