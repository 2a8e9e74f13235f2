/*
 * Places text objects where the user lifts a finger. On ACTION_UP, onTouchEvent stores the point
 * and calls viewModel.createText with an empty string. addNewText later receives the entered text
 * and builds a DrawingText at that stored point. setKeyboardIcon must be called before
 * createObject or addNewText, since keyboardIcon is lateinit.
 */
package com.evnevia.iform.apps.elements.drawing.objects.layouts

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.evnevia.iform.apps.elements.drawing.objects.DrawingObject
import com.evnevia.iform.apps.elements.drawing.objects.DrawingText
import com.evnevia.iform.apps.elements.drawing.undoredo.AddObjectAction

internal class DrawingTextLayout(context: Context, attrs: AttributeSet) :
    DrawingObjectLayout(context, attrs) {

    private lateinit var keyboardIcon: ImageView
    /**
     * Last ACTION_UP position, shared by onTouchEvent and addNewText. It is reset to (0,0) once
     * text is added.
     */
    private val point = PointF()

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            if (it.actionMasked == MotionEvent.ACTION_UP) {
                point.set(it.x, it.y)
                viewModel.createText("")
            }
        }
        // Consumes every event, so the gesture keeps arriving here through to ACTION_UP.
        return true
    }

    fun addNewText(text: String) {
        // Blank text, whether empty or whitespace only, adds nothing and leaves point unchanged.
        if (!text.isBlank()) {
            // The cast holds because createObject here returns a DrawingText. The result is
            // non-null because point is never null.
            val obj = addObject(point) as DrawingText
            obj.textView.text = text
            point.set(0f, 0f)
            showKeyboardIcon()
        }
    }

    private fun showKeyboardIcon() {
        keyboardIcon.visibility = View.VISIBLE
    }

    override fun createObject(): DrawingObject {
        return DrawingText(context, viewModel, keyboardIcon)
    }

    override fun addObject(position: PointF?): DrawingObject? {
        position?.let {
            // x and y are copied now, so the deferred listener still uses the tap position after
            // addNewText resets point to (0,0).
            val x = it.x
            val y = it.y
            val obj = createObject()
            val text = obj
            obj.setWillNotDraw(false)
            saveAction(AddObjectAction(this, obj))
            addView(obj)
            // Positioning waits for the child's first layout when it has not been measured yet.
            // Otherwise it happens at once.
            if (!ViewCompat.isLaidOut(obj) || obj.isLayoutRequested) {
                obj.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        positionObject(text, PointF(x, y))
                    }
                })

            } else positionObject(obj, PointF(x, y))

            return obj
        }
            ?: return null
    }

    fun setKeyboardIcon(icon: ImageView) {
        keyboardIcon = icon
    }
}
