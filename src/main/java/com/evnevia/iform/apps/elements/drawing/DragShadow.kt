/*
 * Builds a drag shadow for a view that may be rotated. onProvideShadowMetrics rotates the view's
 * four corners about its centre, sizes the shadow to their bounding box and leaves the rotated
 * corners in points. onDrawShadow then reuses those points to place and tilt the drawing, so the
 * metrics call must come first, as the drag framework does.
 */
package com.evnevia.iform.apps.elements.drawing

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.view.View
import kotlin.comparisons.maxOf
import kotlin.comparisons.minOf
import kotlin.math.roundToInt

class DragShadow(view: View) : View.DragShadowBuilder(view) {
    private val matrix = Matrix()
    private var points = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)

    override fun onDrawShadow(canvas: Canvas?) {
        // Save and restore keep the translation and rotation from leaking past this draw.
        canvas?.save()
        // Apply translation
        canvas?.translate(
            points[0] + (canvas.width - view.width) / 2,
            points[1] + (canvas.height - view.height) / 2
        )
        // Apply rotation
        canvas?.rotate(view.rotation)
        // Let the view draw itself
        view.draw(canvas)
        canvas?.restore()
    }

    override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
        // Get the rotated corners of the view
        matrix.reset()
        points[0] = 0f
        points[1] = 0f
        points[2] = view.width.toFloat()
        points[3] = 0f
        points[4] = view.width.toFloat()
        points[5] = view.height.toFloat()
        points[6] = 0f
        points[7] = view.height.toFloat()
        matrix.postRotate(view.rotation, view.width / 2f, view.height / 2f)
        matrix.mapPoints(points)
        // Example: a 100x50 view rotated 90 degrees maps its corners to x 25..75 and y -25..75,
        // giving a 50x100 shadow touched at (25, 50).
        val minX = minOf(points[0], points[2], points[4], points[6]).roundToInt()
        val maxX = maxOf(points[0], points[2], points[4], points[6]).roundToInt()
        val minY = minOf(points[1], points[3], points[5], points[7]).roundToInt()
        val maxY = maxOf(points[1], points[3], points[5], points[7]).roundToInt()
        outShadowSize.set(maxX - minX, maxY - minY)
        outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2)
    }
}
