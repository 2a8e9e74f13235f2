/*
 * Handles drags of the floating menu over its container. The menu is hidden while it is dragged
 * and shown again when the drag ends. On drop it is centred on the drop point, kept within the
 * container width and between the toolbar's bottom edge and the bottom bar's top edge. It reacts
 * only to drags whose local state is a DrawingFloatingMenu, which is what MenuLongClickListener
 * passes.
 */
package com.evnevia.iform.apps.elements.drawing.floatingmenu

import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.evnevia.iform.apps.elements.R

class FloatingMenuDragListener : View.OnDragListener {

    override fun onDrag(view: View?, event: DragEvent?): Boolean {
        // Returning false for any other drag tells the framework that this view does not want that
        // drag's later events.
        if(event?.localState is DrawingFloatingMenu) {
            val root : DrawingFloatingMenu = event.localState as DrawingFloatingMenu
            when(event.action) {
                DragEvent.ACTION_DRAG_STARTED -> root.visibility = View.INVISIBLE
                DragEvent.ACTION_DRAG_ENDED -> {
                    root.visibility = View.VISIBLE
                    val currentRotation = root.currentRotation
                    // Resetting the angle to 0 lets rotateIcons pass its equality check, so the
                    // icons animate back to the stored angle.
                    root.currentRotation = 0.0f
                    root.rotateIcons(currentRotation.toInt())
                }
                DragEvent.ACTION_DROP -> {
                    // Removing the menu and adding it back places it last among the container's
                    // children.
                    val container = root.parent as ViewGroup
                    container.removeView(root)

                    // The drop target must be a RelativeLayout that holds both the toolbar and the
                    // bottom bar.
                    val answerContainer = view as RelativeLayout
                    val bottomBar = answerContainer.findViewById<LinearLayout>(R.id.ll_bottom_menu)
                    val toolBar = answerContainer.findViewById<Toolbar>(R.id.editor_toolbar)

                    // Take a menu 200 wide in a container 1000 wide. A drop at x 50 gives 50-100 <
                    // 0, so x is set to 0. A drop at x 950 gives 1050 > 1000, so x is set to 800.
                    if(event.x - (root.width/2) < 0f) {
                        root.x = 0f
                    } else if(event.x + (root.width/2) > answerContainer.width) {
                        root.x = (answerContainer.width - root.width).toFloat()
                    } else {
                        root.x = event.x - (root.width/2)
                    }

                    // The vertical position is clamped the same way, between the toolbar's bottom
                    // edge and the bottom bar's top edge.
                    if(event.y - (root.height/2) < (toolBar.y + toolBar.height)) {
                        root.y = (toolBar.y + toolBar.height)
                    } else if(event.y + (root.height/2) > bottomBar.y) {
                        root.y = (bottomBar.y - root.height)
                    } else {
                        root.y = (event.y - (root.height/2))
                    }

                    container.addView(root)
                }
                else -> {}
            }
            return true
        }
        return false
    }
}
