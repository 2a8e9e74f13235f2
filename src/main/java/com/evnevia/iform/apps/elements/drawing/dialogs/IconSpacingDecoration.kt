package com.evnevia.iform.apps.elements.drawing.dialogs

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evnevia.iform.apps.elements.drawing.dpToPx

/**
 * Leaves the same gap around every item of the chooser grid.
 */
class IconSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val spacing = 8.dpToPx(view.context).toInt()
        outRect.set(spacing, spacing, spacing, spacing)
    }
}
