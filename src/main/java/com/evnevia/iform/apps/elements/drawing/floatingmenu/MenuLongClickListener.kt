/*
 * Starts a drag of the floating menu on a long press. The menu draws its own drag shadow and is
 * passed as the drag's local state, which FloatingMenuDragListener checks.
 */
package com.evnevia.iform.apps.elements.drawing.floatingmenu

import android.content.ClipData
import android.content.ClipDescription
import android.view.View

class MenuLongClickListener(private val root: DrawingFloatingMenu) : View.OnLongClickListener {

    private fun drag() : Boolean {
        val data = ClipData.Item("")
        val dragData = ClipData("",  arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), data)
        val myShadow = View.DragShadowBuilder(root)
        // The clip payload is not read by the drop handling, which positions the menu only through
        // the local state. The press is consumed only when the drag actually starts.
        return root.startDrag(dragData, myShadow, root, 0)
    }

    override fun onLongClick(p0: View?): Boolean {
        return drag()
    }
}
