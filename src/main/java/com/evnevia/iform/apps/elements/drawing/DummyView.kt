/*
 * Swallows every touch. When brought to the front, it hides the borders of DrawingObject children
 * in the four overlay layouts of the fragment binding. setParentBinding must be called before
 * bringToFront, since the binding is lateinit.
 */
package com.evnevia.iform.apps.elements.drawing

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.evnevia.iform.apps.elements.databinding.FragmentDrawingBinding
import com.evnevia.iform.apps.elements.drawing.objects.DrawingObject

class DummyView(context: Context, set: AttributeSet?): View(context, set) {
    private lateinit var binding: FragmentDrawingBinding

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consuming every event keeps touches from reaching the views beneath.
        return true
    }

    /**
     * Only direct children are checked; nested views are not visited.
     */
    private fun hideChildren(group: ViewGroup){
        group.children.forEach {
            if (it is DrawingObject){
                it.hideBorder()
            }
        }
    }

    override fun bringToFront() {
        super.bringToFront()
        hideChildren(binding.drawingIconLayout)
        hideChildren(binding.drawingImageOverlayLayout)
        hideChildren(binding.drawingShapeLayout)
        hideChildren(binding.drawingTextLayout)
    }

    fun setParentBinding(binding: FragmentDrawingBinding){
        this.binding = binding
    }
}
