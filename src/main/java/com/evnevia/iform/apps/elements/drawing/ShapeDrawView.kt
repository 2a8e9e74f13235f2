/*
 * Lets the user drag out a line, rectangle, square, oval or triangle and hands the finished shape
 * to a ShapeCompletionListener. Each touch event reloads the shape type, colour, fill and stroke
 * from the DrawingViewModel. A per-shape handler then records the start point on down and asks for
 * redraws on move. On up it paints the shape into an offscreen bitmap and rebuilds path in
 * coordinates local to rectF, after which onTouchEvent pads rectF, reports rectF and path, and
 * clears the bitmap. onDraw paints the bitmap plus a live preview while isDrawing, and needs
 * onSizeChanged to have created the bitmap first.
 */
package com.evnevia.iform.apps.elements.drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

import com.evnevia.iform.apps.elements.drawing.objects.layouts.ShapeCompletionListener

import kotlin.math.abs

class ShapeDrawView(context: Context) : View(context) {

    var paint: Paint = Paint()

    /**
     * Reused for the triangle preview and, after a gesture, for the finished outline in box-local
     * coordinates that goes to the listener.
     */
    private val path = Path()
    /**
     * Offscreen layer drawn first by onDraw; it is recreated on each size change and erased after
     * every finished or cancelled gesture.
     */
    var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    private var touchX = 0f
    private var touchY = 0f

    /**
     * Bounding box of the latest shape in view coordinates, shared by the draw helpers, the up
     * handlers and the listener call.
     */
    private val rectF = RectF()
    /**
     * Read from the view model on each touch: 1 line, 3 rectangle, 4 square, 5 oval, 6 triangle;
     * any other value draws nothing.
     */
    var currentShape = -1
    private var mStartX: Float = 0f
    private var mStartY: Float = 0f
    /**
     * True from down to up, and gates the live preview in onDraw.
     */
    private var isDrawing = false

    private var triangleBottomX1 = 0f
    private var triangleBottomX2 = 0f
    private var halfTriangleBase = 0f
    private var triangleBottomY = 0f
    /**
     * Margin kept between the triangle corners and the view edges.
     */
    private val triangleAdjustment = 30.dpToPx(context)
    private lateinit var viewModel: DrawingViewModel
    private lateinit var listener: ShapeCompletionListener

    /**
     * Only this constructor sets viewModel and listener, so touch handling needs the view to be
     * built with it.
     */
    constructor(context: Context, viewModel: DrawingViewModel, listener: ShapeCompletionListener) : this(
        context
    ) {
        this.viewModel = viewModel
        this.listener = listener
        paint.apply {
            color = viewModel.drawingData.color
            isDither = true
            isAntiAlias = true
            strokeWidth = viewModel.drawingData.pencil.strokeWidth.toFloat()
            strokeCap = Paint.Cap.SQUARE
            alpha = viewModel.drawingData.pencil.alpha
            // Fill code 10 fills and any other value strokes; onTouchEvent later reapplies the
            // style with its own rule.
            style = if (viewModel.drawingData.shape.fillType == 10) {
                Paint.Style.FILL
            } else {
                Paint.Style.STROKE
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawBitmap(bitmap!!, 0f, 0f, paint)

        // The preview goes onto the view canvas rather than the bitmap, so each redraw replaces
        // it.
        if (isDrawing) {
            when (currentShape) {
                5 -> onDrawCircle(canvas)
                4 -> onDrawSquare(canvas)
                3 -> onDrawRectangle(canvas)
                6 -> onDrawTriangle(canvas)
                1 -> onDrawLine(canvas)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new blank bitmap replaces the old one, so its content is dropped on resize.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap!!)
    }

    private fun drawTriangle(canvas: Canvas?, paint: Paint) {
        // The apex sits at the start point, touchX sets one base corner, and the other corner is
        // its mirror about the apex; start x 200 and touch x 260 give half 60 and corners 140 and
        // 260.
        halfTriangleBase = abs(mStartX - touchX)
        triangleBottomX1 = if (mStartX < touchX) {
            mStartX - halfTriangleBase
        } else {
            mStartX + halfTriangleBase
        }
        // Keep the base corners inside the view, mirroring the base around the apex
        if (triangleBottomX1 < triangleAdjustment) {
            triangleBottomX1 = 0 + triangleAdjustment
            // The clamped corner is mirrored around mStartX: with a margin of 30 and start x 50,
            // the corners become 30 and 70.
            triangleBottomX2 = triangleBottomX1 + abs(mStartX - triangleBottomX1) * 2
        } else if (triangleBottomX1 > width - triangleAdjustment) {
            triangleBottomX1 = width - triangleAdjustment
            triangleBottomX2 = triangleBottomX1 - abs(mStartX - triangleBottomX1) * 2
        } else {
            triangleBottomX2 = touchX
        }

        if (triangleBottomX2 < triangleAdjustment) {
            triangleBottomX2 = 0 + triangleAdjustment
        } else if (triangleBottomX2 > width - triangleAdjustment) {
            triangleBottomX2 = width - triangleAdjustment
        }
        // The base height follows the finger but stays within the margin from the top and bottom
        // edges.
        triangleBottomY = if (touchY < triangleAdjustment) {
            triangleAdjustment
        } else if (touchY > height - triangleAdjustment) {
            height - triangleAdjustment
        } else {
            touchY
        }

        path.reset()
        path.moveTo(mStartX, mStartY)
        path.lineTo(triangleBottomX2, triangleBottomY)
        path.lineTo(triangleBottomX1, triangleBottomY)
        path.close()
        canvas?.drawPath(path, paint)
        // The exact triangle bounds feed rectF for the up handler.
        path.computeBounds(rectF, true)
    }

    private fun drawRectangle(canvas: Canvas?, paint: Paint) {
        // The min/max pairs normalise the box, so a drag in any direction gives left <= right and
        // top <= bottom.
        canvas!!.drawRect(
            if (mStartX > touchX) touchX else mStartX,
            if (mStartY > touchY) touchY else mStartY,
            if (mStartX > touchX) mStartX else touchX,
            if (mStartY > touchY) mStartY else touchY,
            paint
        )
        rectF.set(
            if (mStartX > touchX) touchX else mStartX,
            if (mStartY > touchY) touchY else mStartY,
            if (mStartX > touchX) mStartX else touchX,
            if (mStartY > touchY) mStartY else touchY
        )
    }

    private fun drawCircle(canvas: Canvas?, paint: Paint) {
        canvas!!.drawOval(
            if (mStartX > touchX) touchX else mStartX,
            if (mStartY > touchY) touchY else mStartY,
            if (mStartX > touchX) mStartX else touchX,
            if (mStartY > touchY) mStartY else touchY,
            paint
        )
        rectF.set(
            if (mStartX > touchX) touchX else mStartX,
            if (mStartY > touchY) touchY else mStartY,
            if (mStartX > touchX) mStartX else touchX,
            if (mStartY > touchY) mStartY else touchY
        )
    }

    private fun onDrawLine(canvas: Canvas) {
        val dx = abs(touchX - mStartX)
        val dy = abs(touchY - mStartY)
        // The preview appears only once the drag reaches 20 px on either axis.
        if (dx >= 20 || dy >= 20) {
            canvas.drawLine(mStartX, mStartY, touchX, touchY, paint)
        }
    }

    private fun onDrawRectangle(canvas: Canvas) {
        drawRectangle(canvas, paint)
    }

    private fun onDrawSquare(canvas: Canvas) {
        onDrawRectangle(canvas)
    }

    private fun onDrawTriangle(canvas: Canvas) {
        drawTriangle(canvas, paint)
    }

    private fun onDrawCircle(canvas: Canvas) {
        drawCircle(canvas, paint)
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Stored before dispatch so the handlers and draw helpers see this event's position.
        touchX = event.x
        touchY = event.y
        currentShape = viewModel.drawingData.shape.shapeType
        // Reapplied on every event, so view-model changes apply to the next shape; fill code 11
        // strokes, anything else fills, and the width comes from the shape settings.
        paint.apply {
            paint.color = viewModel.drawingData.color
            style = if (viewModel.drawingData.shape.fillType == 11) {
                Paint.Style.STROKE
            } else {
                Paint.Style.FILL
            }
            paint.strokeWidth = viewModel.drawingData.shape.strokeWidth.toFloat()
        }

        // Shape 4 (square) shares the rectangle touch handler.
        when (currentShape) {
            3 -> onTouchEventRectangle(event)
            4 -> onTouchEventRectangle(event)
            5 -> onTouchEventCircle(event)
            1 -> onTouchEventLine(event)
            6 -> onTouchEventTriangle(event)
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                // Gestures smaller than 20px are discarded
                if (abs(mStartX - touchX) > 20 || abs(mStartY - touchY) > 20) {
                    // The line and triangle handlers already padded by a full stroke; the other
                    // shapes get half a stroke on each side so their path, inset by half a stroke,
                    // fits.
                    if (currentShape != 1 && currentShape != 6) {
                        rectF.left -= paint.strokeWidth / 2
                        rectF.top -= paint.strokeWidth / 2
                        rectF.right += paint.strokeWidth / 2
                        rectF.bottom += paint.strokeWidth / 2
                    }
                    // The listener receives the shared rectF and path, which the next gesture
                    // overwrites.
                    listener.shapeCompleted(rectF, path)
                    // Clears the committed shape from the overlay once it has been handed off.
                    bitmap!!.eraseColor(Color.TRANSPARENT)
                } else {
                    bitmap!!.eraseColor(Color.TRANSPARENT)
                    invalidate()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                bitmap!!.eraseColor(Color.TRANSPARENT)
                invalidate()
                isDrawing = false
                // Returning false ends handling of a cancelled gesture after the overlay is
                // cleared.
                return false
            }
        }
        // Consuming the event keeps the move and up events of this gesture coming.
        return true
    }

    private fun onTouchEventRectangle(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrawing = true
                mStartX = touchX
                mStartY = touchY
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                isDrawing = false
                // Commits the shape to the offscreen bitmap and sets rectF from the final point.
                drawRectangle(canvas, paint)
                path.reset()
                // The path rectangle is box-local and shifted by half a stroke: a drag from
                // 100,100 to 300,200 with stroke 10 gives 5,5,205,105, and once onTouchEvent pads
                // rectF to 95,95,305,205 the stroke fills its 210 by 110 size.
                path.addRect(
                    0f + paint.strokeWidth / 2,
                    0f + paint.strokeWidth / 2,
                    (rectF.right - rectF.left) + paint.strokeWidth / 2,
                    (rectF.bottom - rectF.top) + paint.strokeWidth / 2,
                    Path.Direction.CW
                )
                invalidate()
            }
        }
    }

    private fun onTouchEventCircle(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrawing = true
                mStartX = touchX
                mStartY = touchY
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                isDrawing = false
                drawCircle(canvas, paint)
                path.reset()
                // Same box-local layout as the rectangle, with an oval inside.
                path.addOval(
                    0f + paint.strokeWidth / 2,
                    0f + paint.strokeWidth / 2,
                    (rectF.right - rectF.left) + paint.strokeWidth / 2,
                    (rectF.bottom - rectF.top) + paint.strokeWidth / 2,
                    Path.Direction.CW
                )
                invalidate()
            }
        }
    }

    private fun onTouchEventTriangle(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrawing = true
                mStartX = touchX
                mStartY = touchY
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                isDrawing = false
                drawTriangle(canvas, paint)
                path.reset()

                // Padded by a full stroke here, so onTouchEvent skips its half-stroke padding for
                // shape 6.
                rectF.left -= paint.strokeWidth
                rectF.top -= paint.strokeWidth
                rectF.right += paint.strokeWidth
                rectF.bottom += paint.strokeWidth

                // The apex x is half the padded width, and mY puts the apex at the top when the
                // drag went down and at the bottom otherwise, with the base on the opposite side.
                val apex = (rectF.right - rectF.left) / 2
                val mY = if (mStartY < touchY) {
                    0f + paint.strokeWidth
                } else {
                    rectF.bottom - rectF.top - paint.strokeWidth
                }

                path.moveTo(apex, mY)

                val bY = if (mStartY < touchY) {
                    rectF.bottom - rectF.top - paint.strokeWidth
                } else {
                    0f + paint.strokeWidth
                }
                // The base corners are inset by one stroke from the right and left edges.
                path.lineTo(rectF.right - rectF.left - paint.strokeWidth, bY)
                path.lineTo(0f + paint.strokeWidth, bY)
                path.close()
                invalidate()
            }
        }
    }

    private fun onTouchEventLine(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrawing = true
                mStartX = touchX
                mStartY = touchY
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                isDrawing = false
                // Commits the line to the bitmap; unlike the preview, this step has no 20 px
                // minimum.
                canvas!!.drawLine(mStartX, mStartY, touchX, touchY, paint)

                val max = if (mStartX > touchX) mStartX else touchX
                val min = if (mStartX > touchX) touchX else mStartX
                val maxY = if (mStartY > touchY) mStartY else touchY
                val minY = if (mStartY > touchY) touchY else mStartY
                // Normalised box, then padded by a full stroke on each side.
                rectF.set(min, minY, max, maxY)
                rectF.left -= paint.strokeWidth
                rectF.top -= paint.strokeWidth
                rectF.right += paint.strokeWidth
                rectF.bottom += paint.strokeWidth
                path.reset()
                // Line endpoints relative to the bounding box
                val x0 = if (mStartX < touchX) 0f + paint.strokeWidth else rectF.right - rectF.left - paint.strokeWidth
                val y0 = if (mStartY < touchY) 0f + paint.strokeWidth else rectF.bottom - rectF.top - paint.strokeWidth
                // Start 50,80 to end 150,30 with stroke 4 pads rectF to 46,26,154,84 and gives a
                // path from 4,54 to 104,4, which keeps the up-right direction.
                val x1 = if (mStartX < touchX) {
                    maxOf(rectF.right - rectF.left - paint.strokeWidth, 0f + paint.strokeWidth)
                } else {
                    0f + paint.strokeWidth
                }
                val y1 = if (mStartY < touchY) {
                    rectF.bottom - rectF.top - paint.strokeWidth
                } else {
                    0f + paint.strokeWidth
                }
                path.moveTo(x0, y0)
                path.lineTo(x1, y1)
                invalidate()
            }
        }
    }
}
