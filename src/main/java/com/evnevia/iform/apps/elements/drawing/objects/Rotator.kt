/*
 * Turns a drag gesture into a rotation of the wrapped DrawingObject and records the change for
 * undo. A touch must move more than 5 pixels from its down point before anything rotates. On the
 * first such move the rotation is cleared, and the object's size and top-left position are read to
 * find the angle of its own diagonal. Every later move sets the rotation to the angle from the
 * touch to the object's on-screen center, minus that diagonal angle. Lifting the finger resets the
 * gesture state and saves a RotationAction when the angle differs from the one at touch-down.
 */
package com.evnevia.iform.apps.elements.drawing.objects

import android.graphics.Matrix
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import com.evnevia.iform.apps.elements.drawing.undoredo.RotationAction
import kotlin.math.abs
import kotlin.math.atan2

class Rotator(private val view: DrawingObject) : View.OnTouchListener {

    //Private variables
    private var dx = 0F
    private var dy = 0F
    private var startX = 0F
    private var startY = 0F
    private val tolerance = 5F
    private var x = 0F
    private var y = 0F
    private var width = 0
    private var height = 0
    private var centerX = 0F
    private var centerY = 0F
    private var isFirstMove = true
    private var startRotation = 0f

    private var centerPoint : PointF? = null
    private var angleAdjustment = 0f
    private var matrix = Matrix()

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if(event != null) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                    startRotation = view.rotation
                }
                MotionEvent.ACTION_MOVE -> {
                    dx = abs(event.rawX - startX)
                    dy = abs(event.rawY - startY)
                    // Moves within 5 raw pixels of the down point on both axes are ignored, so a
                    // tap does not rotate the object.
                    if (dx > tolerance || dy > tolerance) {
                        if(isFirstMove) {
                            // The rotation is cleared first, so getCenterPoint, called just below,
                            // measures the object without its current rotation.
                            view.rotation = 0f
                            isFirstMove = false
                            x = view.x
                            y = view.y
                            width = view.width
                            height = view.height
                            centerX = x + width/2
                            centerY = y + height/2
                            // This is the angle of the top-left-to-center diagonal. For a 200×100
                            // view it is atan2(50, 100) ≈ 26.6°, so a touch lying on that diagonal
                            // line gives rotation 0.
                            angleAdjustment = getAngle(PointF(x, y), PointF(centerX,centerY)).toFloat()
                        }
                        if (centerPoint == null) {
                            centerPoint = getCenterPoint()
                        }
                        val eventPoint = PointF(event.rawX, event.rawY)
                        val angle = getAngle(eventPoint, centerPoint!!) - angleAdjustment
                        view.rotation = angle.toFloat()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    centerPoint = null
                    view.calculateNewCornerPoint()
                    if(startRotation != view.rotation) {
                        view.saveAction(
                            RotationAction(
                                view.objectModifications.rotation,
                                startRotation,
                                view.rotation
                            )
                        )
                    }
                    isFirstMove = true
                }
            }
            return true
        }
        return false
    }

    private fun getAngle(a: PointF, b: PointF): Double {
        val deltaX = (b.x - a.x)
        val deltaY = (b.y - a.y)
        val rad = atan2(deltaY.toDouble(), deltaX.toDouble())
        // The result is in degrees from -180 to 180, measured from a toward b with y growing
        // downward.
        return Math.toDegrees(rad.toFloat().toDouble())
    }

    private fun getCenterPoint(): PointF {
        val origins = IntArray(2)
        view.getLocationOnScreen(origins)
        val centerX = origins[0]+ (view.width / 2)
        val centerY = origins[1] + (view.height / 2)
        return PointF(centerX.toFloat(), centerY.toFloat())
    }
}
