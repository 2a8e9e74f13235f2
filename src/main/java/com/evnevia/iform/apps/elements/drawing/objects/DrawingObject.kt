/*
 * Provides a base view for objects placed on a drawing surface, with rotate, scale and delete
 * handles inflated from a binding and a dashed border drawn around the object. A touch that moves
 * past a small threshold starts a platform drag, using this view as local state.
 * calculateNewCornerPoint stores the rotated corners of the view and of its visible content, in
 * parent coordinates; getMinMaxPoints and save read those arrays. save uses cornerPoints before it
 * recalculates them, so a corner calculation must already have run. ObjectModifications lets
 * outside code set position, rotation and size.
 */
package com.evnevia.iform.apps.elements.drawing.objects

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.databinding.DrawingObjectBinding
import com.evnevia.iform.apps.elements.drawing.DragShadow
import com.evnevia.iform.apps.elements.drawing.getDrawableRect
import com.evnevia.iform.apps.elements.drawing.objects.layouts.DrawingObjectLayout
import com.evnevia.iform.apps.elements.drawing.undoredo.Action

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

abstract class DrawingObject : FrameLayout {

    protected val binding: DrawingObjectBinding
    private val paint: Paint
    private var cornerPoints: FloatArray
    private var contentCornerPoints: FloatArray
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * Half the handle background size; the border is inset by this amount on every side.
     */
    private val size = resources.getDimension(R.dimen.corner_icon_background) / 2
    /**
     * Raw screen movement, in pixels on either axis, that a touch must exceed before a drag
     * starts.
     */
    private val tolerance = 5f
    /**
     * Cleared only while save renders, so the dashed border is left out of the saved image.
     */
    private var drawBorder = true
    public val objectModifications = ObjectModifications()
    /**
     * Subclasses must assign this before calculateNewCornerPoint runs, because every branch there
     * reads it.
     */
    protected lateinit var contentView: View

    internal abstract fun getPrefix(): String

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        binding = DrawingObjectBinding.inflate(LayoutInflater.from(context), this)
        paint = Paint().apply {
            color = Color.BLACK
            isDither = true
            isAntiAlias = true
            strokeWidth = 5f
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            // Dashes are 75 px drawn and 30 px skipped.
            pathEffect = DashPathEffect(floatArrayOf(75f, 30f), 0f)
            // Alpha 150 of 255 makes the border semi-transparent.
            alpha = 150
        }
        cornerPoints = FloatArray(0)
        contentCornerPoints = FloatArray(0)
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        // Handle listeners are attached once the view has been laid out
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            binding.objectRotate.setOnTouchListener(Rotator(this))
            binding.objectScale.setOnTouchListener(Resizer(this))
            binding.objectDelete.setOnClickListener {
                (parent as DrawingObjectLayout).showDeleteDialog(tag as String)
            }
        } else {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself, so handle listeners are attached only on the
                    // first layout.
                    v.removeOnLayoutChangeListener(this)
                    binding.objectRotate.setOnTouchListener(Rotator(this@DrawingObject))
                    binding.objectScale.setOnTouchListener(Resizer(this@DrawingObject))
                    binding.objectDelete.setOnClickListener {
                        (parent as DrawingObjectLayout).showDeleteDialog(tag as String)
                    }
                }
            })
        }
        // The tag is the subclass prefix plus a nanosecond timestamp, for example P-123456; the
        // delete dialog receives it to identify this object.
        tag = getPrefix() + "-" + System.nanoTime()
    }

    /**
     * Draws a rectangle inset by size; with width 200, height 100 and size 20, it runs from
     * (20,20) to (180,80).
     */
    private fun drawBorder(canvas: Canvas?) {
        if (drawBorder) {
            canvas?.drawLine(size, size, width - size, size, paint)
            canvas?.drawLine(width - size, size, width - size, height - size, paint)
            canvas?.drawLine(width - size, height - size, size, height - size, paint)
            canvas?.drawLine(size, height - size, size, size, paint)
        }
    }

    protected fun bringButtonsToFront() {
        binding.objectRotate.bringToFront()
        binding.objectScale.bringToFront()
        binding.objectDelete.bringToFront()
    }

    // Computes the rotated corners of this view and of its visible content
    fun calculateNewCornerPoint() {
        // Integer division gives the centre offset, so width 201 adds 100; corners are stored as
        // flat x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
        val centerX = x + width / 2
        val centerY = y + height / 2
        val topLeftX = x
        val topLeftY = y
        val topRightX = x + width
        val topRightY = y
        val bottomRightX = x + width
        val bottomRightY = y + height
        val bottomLeftX = x
        val bottomLeftY = y + height
        val cornerPoints = floatArrayOf(topLeftX, topLeftY, topRightX, topRightY, bottomRightX, bottomRightY, bottomLeftX, bottomLeftY)
        // Content corners use the same order and are shifted by x and y into parent coordinates.
        val contentCornerPoints = when (this) {
            is DrawingIcon, is DrawingImageOverlay -> {
                // For image content, the rectangle of the drawn image is used when available;
                // otherwise the whole content view's bounds are used.
                val drawableRect = (contentView as ImageView).getDrawableRect()
                if (drawableRect != null) {
                    floatArrayOf(
                        x + drawableRect.left, y + drawableRect.top,
                        x + drawableRect.left + drawableRect.width(), y + drawableRect.top,
                        x + drawableRect.left + drawableRect.width(), y + drawableRect.top + drawableRect.height(),
                        x + drawableRect.left, y + drawableRect.top + drawableRect.height()
                    )
                } else {
                    floatArrayOf(
                        x + contentView.x, y + contentView.y,
                        x + contentView.x + contentView.width, y + contentView.y,
                        x + contentView.x + contentView.width, y + contentView.y + contentView.height,
                        x + contentView.x, y + contentView.y + contentView.height
                    )
                }
            }
            is DrawingText -> {
                val contentView = contentView as TextView
                // The box starts from the first line, takes the last line's bottom if it is lower,
                // and then widens to the leftmost and rightmost edges of all lines.
                val lineBounds = getTextBoundsAtLine(0)
                val lastLineBounds = getTextBoundsAtLine(textView.lineCount - 1)
                if (lastLineBounds.bottom > lineBounds.bottom) {
                    lineBounds.bottom = lastLineBounds.bottom
                }
                val textLayout = textView.layout
                for (i in 0 until textLayout.lineCount) {
                    val bounds = getTextBoundsAtLine(i)
                    if (bounds.left < lineBounds.left) {
                        lineBounds.left = bounds.left
                    }
                    if (bounds.right > lineBounds.right) {
                        lineBounds.right = bounds.right
                    }
                }
                // Horizontal edges are shifted by the start padding and vertical edges by the top
                // padding; left 0 and right 100 with start padding
                // 8 become 8 and 108.
                lineBounds.left += contentView.paddingStart
                lineBounds.top += contentView.paddingTop
                lineBounds.right += contentView.paddingStart
                lineBounds.bottom += contentView.paddingTop
                floatArrayOf(
                    x + lineBounds.left, y + lineBounds.top,
                    x + lineBounds.left + lineBounds.width(), y + lineBounds.top,
                    x + lineBounds.left + lineBounds.width(), y + lineBounds.top + lineBounds.height(),
                    x + lineBounds.left, y + lineBounds.top + lineBounds.height()
                )
            }
            else -> floatArrayOf(
                x + contentView.x, y + contentView.y,
                x + contentView.x + contentView.width, y + contentView.y,
                x + contentView.x + contentView.width, y + contentView.y + contentView.height,
                x + contentView.x, y + contentView.y + contentView.height
            )
        }
        // Both arrays are rotated in place by the view's rotation around the centre computed
        // above, then stored in the fields.
        val newMatrix = Matrix().apply {
            postRotate(rotation, centerX, centerY)
        }
        newMatrix.mapPoints(cornerPoints)
        newMatrix.mapPoints(contentCornerPoints)
        this.cornerPoints = cornerPoints
        this.contentCornerPoints = contentCornerPoints
    }

    /**
     * Recomputes the corners and returns the axis-aligned bounding box of the rotated content as a
     * (min, max) pair of points; for example, x values 10, 50, 40 and 0 give a min x of 0 and a
     * max x of 50.
     */
    fun getMinMaxPoints(): Pair<PointF, PointF> {
        calculateNewCornerPoint()

        var max = -Float.MAX_VALUE
        var min = Float.MAX_VALUE
        // Even indices hold x coordinates.
        for (i in 0 until contentCornerPoints.size step 2) {
            max = max(contentCornerPoints[i], max)
            min = min(contentCornerPoints[i], min)
        }
        var max2 = -Float.MAX_VALUE
        var min2 = Float.MAX_VALUE
        // Odd indices hold y coordinates.
        for (i in 1 until contentCornerPoints.size step 2) {
            max2 = max(contentCornerPoints[i], max2)
            min2 = min(contentCornerPoints[i], min2)
        }
        return Pair(PointF(min, min2), PointF(max, max2))
    }

    /**
     * setWillNotDraw(true) stops onDraw from running, which hides the border along with the three
     * handles.
     */
    open fun hideBorder() {
        setWillNotDraw(true)
        binding.objectScale.visibility = INVISIBLE
        binding.objectRotate.visibility = INVISIBLE
        binding.objectDelete.visibility = INVISIBLE
        clearFocus()
        requestLayout()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawBorder(canvas)
    }

    /**
     * The view is raised above its siblings on every event, including moves.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        bringToFront()
        if (event != null) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Every new touch shows the border and records the start point in screen
                    // coordinates, which later moves are compared against.
                    showBorder()
                    touchStartX = event.rawX
                    touchStartY = event.rawY
                }

                MotionEvent.ACTION_MOVE -> {
                    if (abs(event.rawX - touchStartX) > tolerance || abs(event.rawY - touchStartY) > tolerance) {
                        // The clip data is an empty plain-text item; the view itself goes to
                        // startDrag as the local state.
                        val data = ClipData("", arrayOf(ClipDescription.MIMETYPE_TEXT_PLAIN), ClipData.Item(""))
                        val shadowBuilder = DragShadow(this)
                        return startDrag(data, shadowBuilder, this, 0)
                    }
                }

                else -> {}
            }
            // Returning true for any non-null event keeps later events of the gesture coming to
            // this view.
            return true
        }
        return false
    }

    /**
     * Moves the canvas to the stored rotated top-left corner, rotates it by the view's rotation
     * and draws the view without its border, then returns the content bounding box.
     */
    fun save(canvas: Canvas): Pair<PointF, PointF> {
        drawBorder = false
        canvas.save()
        canvas.translate(cornerPoints[0], cornerPoints[1])
        canvas.rotate(rotation)
        draw(canvas)
        canvas.restore()
        drawBorder = true
        return getMinMaxPoints()
    }

    /**
     * The parent must be a DrawingObjectLayout; any other parent makes this cast fail.
     */
    fun saveAction(action: Action) {
        (parent as DrawingObjectLayout).saveAction(action)
    }

    protected fun setParams(width: Int, height: Int) {
        // Centres the object within its parent FrameLayout at the given pixel size.
        layoutParams = LayoutParams(width, height).apply { gravity = Gravity.CENTER }
    }

    /**
     * Reverses hideBorder: enabling drawing lets onDraw paint the border again, and the handles
     * become visible.
     */
    open fun showBorder() {
        setWillNotDraw(false)
        binding.objectScale.visibility = VISIBLE
        binding.objectRotate.visibility = VISIBLE
        binding.objectDelete.visibility = VISIBLE
        requestLayout()
    }

    /**
     * As an inner class, each update acts on the enclosing DrawingObject.
     */
    inner class ObjectModifications {
        val position = object : ObjectPosition {
            override fun update(data: PointF) {
                x = data.x
                y = data.y
            }
        }
        val rotation = object : ObjectRotation {
            override fun update(degrees: Float) {
                // The qualifier is needed because this class has its own rotation property, which
                // would otherwise shadow the view's.
                this@DrawingObject.rotation = degrees
            }
        }
        val size = object : ObjectSize {
            override fun update(data: Point) {
                // Reassigning layoutParams, rather than only mutating them, makes the view lay
                // itself out again at the new size.
                layoutParams = layoutParams.apply {
                    width = data.x
                    height = data.y
                }
            }
        }
    }
}
