/*
 * Base for layouts whose objects are created by tapping. On ACTION_UP, onTouchEvent hit-tests the
 * DrawingObject children and either selects the one under the finger or asks the subclass's
 * addObject to create one at the tap point. At most one object ends with a visible border.
 */
package com.evnevia.iform.apps.elements.drawing.objects.layouts

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.view.children
import com.evnevia.iform.apps.elements.drawing.objects.DrawingObject

internal abstract class NonTextDrawingObjectLayout(context: Context, attributeSet: AttributeSet) :
    DrawingObjectLayout(context, attributeSet) {
    /**
     * Set only while an ACTION_UP is handled and cleared at its end, so no selection carries over
     * to the next tap.
     */
    private var hitObject: DrawingObject? = null

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            val action = it.actionMasked
            if (action == MotionEvent.ACTION_UP) {
                val rect = Rect()
                // Children are checked in order and the first hit wins. The tap is truncated to
                // ints: a tap at (40.7,20.2) tests (40,20) against a hit rect such as
                // (0,0,100,50), which is a hit.
                for (child in children) {
                    if (child is DrawingObject) {
                        child.getHitRect(rect)
                        if (rect.contains(it.x.toInt(), it.y.toInt())) {
                            hitObject = child
                            break
                        }
                    }
                }
                // A new object is only added when no existing one was hit
                val drawingObject =
                    if (hitObject == null) addObject(PointF(it.x, it.y)) else null
                // All borders are hidden first, so only the chosen or new object shows one.
                hideChildBorders()
                hitObject?.showBorder()
                drawingObject?.showBorder()
                hitObject = null
            }
        }
        return true
    }
}
