/*
 * Resizes a DrawingObject evenly about its center as a handle is dragged. ACTION_DOWN records the
 * starting size, margins and raw touch point. ACTION_MOVE, once the finger passes the tolerance,
 * projects the drag onto the object's rotated axes and sets the new width, height and margins.
 * ACTION_UP calls calculateNewCornerPoint and, only if a move resized the view, saves a
 * ResizeAction with the start and end sizes. The start fields carry over between events, so MOVE
 * and UP depend on an earlier DOWN.
 */
package com.evnevia.iform.apps.elements.drawing.objects

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.evnevia.iform.apps.elements.drawing.undoredo.ResizeAction
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Resizer(private val view: DrawingObject) :
    View.OnTouchListener {

    /**
     * Raw pixel distance the finger may move on either axis before a drag counts as a resize.
     */
    private val tolerance = 5f
    private var resized = false

    private var startWidth = 0
    private var startHeight = 0

    private var startLeftMargin = 0
    private var startTopMargin = 0

    private var touchStartX = 0f
    private var touchStartY = 0f

    private var dx = 0f
    private var dy = 0f

    private var adjacent = 0f
    private var opposite = 0f

    private var offsetX = 0f
    private var offsetY = 0f

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        // The cast runs before the null check and requires the view's parent to be a FrameLayout.
        val layoutParams = (view.layoutParams as FrameLayout.LayoutParams)

        val leftMargin: Int
        val topMargin: Int

        if (event == null || v == null) {
            return false
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {

                startWidth = view.layoutParams.width
                startHeight = view.layoutParams.height

                touchStartX = event.rawX
                touchStartY = event.rawY

                resized = false

                leftMargin = layoutParams.leftMargin
                topMargin = layoutParams.topMargin

                startLeftMargin = leftMargin
                startTopMargin = topMargin

            }

            MotionEvent.ACTION_UP -> {

                view.calculateNewCornerPoint()

                if (resized) {
                    view.saveAction(
                        ResizeAction(
                            view.objectModifications.size,
                            startWidth,
                            startHeight,
                            view.layoutParams.width,
                            view.layoutParams.height
                        )
                    )
                }

            }

            MotionEvent.ACTION_MOVE -> {

                if (abs(event.rawX - touchStartX) > tolerance || abs(event.rawY - touchStartY) > tolerance) {

                    resized = true

                    // atan2 gives -180..180 degrees; negative angles are shifted into 0..360.
                    var angle = Math.toDegrees(
                        atan2(
                            (event.rawY - touchStartY).toDouble(),
                            (event.rawX - touchStartX).toDouble()
                        )
                    ).toFloat()

                    if (angle < 0) {
                        angle += 360f
                    }

                    // With rotation 0, a drag of dx 30 and dy 40 has length 50 and gives adjacent
                    // 30, opposite 40; at rotation 90 the same drag gives adjacent 40, opposite
                    // -30.
                    dx = event.rawX - touchStartX
                    dy = event.rawY - touchStartY

                    // Project the drag onto the view's rotated axes
                    adjacent = (sqrt(dx*dx + dy*dy) *
                            cos(Math.toRadians((angle - view.rotation).toDouble()))
                            ).toFloat()

                    opposite = (sqrt(dx*dx + dy*dy) *
                            sin(Math.toRadians((angle - view.rotation).toDouble()))
                            ).toFloat()

                    // Both sides grow, so the drag distance counts twice
                    offsetX = startWidth + (adjacent*2f)
                    // With startWidth 300 and adjacent 30, offsetX is 360.
                    offsetY = startHeight +(opposite*2f)


                    // An axis changes only while its new size stays above 200 px; otherwise it
                    // keeps its last value. Width 300→360 moves leftMargin back by 30, so the
                    // center stays put.
                    if (offsetX > 200f) {
                        layoutParams.width = offsetX.toInt()
                        layoutParams.leftMargin = startLeftMargin - (layoutParams.width - startWidth) / 2
                    }

                    if (offsetY > 200f) {
                        layoutParams.height = offsetY.toInt()
                        layoutParams.topMargin = startTopMargin - (layoutParams.height - startHeight) / 2
                    }

                    // Setting layoutParams again makes the view lay itself out with the new size
                    // and margins.
                    view.layoutParams = layoutParams

                }

            }

        }

        // Returning true consumes DOWN, so later MOVE and UP events also reach this listener.
        return true

    }


}
