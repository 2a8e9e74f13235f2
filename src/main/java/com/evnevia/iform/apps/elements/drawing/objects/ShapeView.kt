/*
 * Shows a vector path as a stretched image. The path, drawn in a shapeWidth by shapeHeight
 * coordinate space, is wrapped in a ShapeDrawable that gets a copy of the view's Paint and is set
 * as the image, and FIT_XY stretches it to the view's bounds. The full constructor stores the
 * shape data and picks fill or stroke style. It then builds the drawable at once if the view is
 * already laid out, otherwise after its first layout. updateShape can be called again later to
 * change the color or stroke width and rebuild the drawable.
 */
package com.evnevia.iform.apps.elements.drawing.objects

import android.content.Context
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import com.evnevia.iform.apps.elements.drawing.dpToPx

class ShapeView : AppCompatImageView {

    private val path = Path()
    private var fillType = -1
    private var shapeHeight = -1
    private var shapeWidth = -1
    private lateinit var paint : Paint
    private var shapeIcon : Drawable? = null
    private var shapeType = 0

    fun getColor() : Int {
        return paint.color
    }

    fun getLineWeight() : Int {
        // Truncates the stroke width, so 2.7 is reported as 2.
        return paint.strokeWidth.toInt()
    }

    fun getShapeIcon() : Drawable? {
        return shapeIcon
    }

    fun getShapeType() : Pair<Int,Int> {
        return Pair(shapeType, fillType)
    }

    /**
     * A null argument keeps the paint's current value; the drawable is always rebuilt.
     */
    fun updateShape(strokeWidth: Float?, strokeColor: Int?) {
        if(strokeColor != null) {
            paint.color = strokeColor
        }
        if(strokeWidth != null) {
            paint.strokeWidth = strokeWidth
        }
        val shape = ShapeDrawable(PathShape(path, shapeWidth.toFloat(), shapeHeight.toFloat()))
        shape.paint.set(paint)
        shape.intrinsicHeight = shapeHeight
        shape.intrinsicWidth = shapeWidth
        setImageDrawable(shape)
    }

    constructor(context: Context,
                path: Path,
                shapeWidth: Int,
                shapeHeight: Int,
                fillType: Int,
                strokeWidth: Float,
                color: Int,
                shapeType: Int,
                shapeIcon: Drawable?) : this(context){

        // This body runs after constructor(context), so paint already exists here.
        this.path.set(path)
        this.fillType = fillType
        this.shapeWidth = shapeWidth
        this.shapeHeight = shapeHeight
        this.shapeIcon = shapeIcon
        this.shapeType = shapeType
        // A fillType of 10 draws the shape filled; any other value draws only the outline.
        paint.style = if (fillType == 10) {
            Paint.Style.FILL
        } else {
            Paint.Style.STROKE
        }

        if(ViewCompat.isLaidOut(this) && !this.isLayoutRequested) {
            updateShape(strokeWidth, color)
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself, so later layouts do not reset the color and
                    // width back to these constructor values.
                    v.removeOnLayoutChangeListener(this)
                    updateShape(strokeWidth, color)
                }
            })
        }
    }

    constructor(context: Context): super(context) {
        paint = Paint()
        paint.isDither = true
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.SQUARE
        shapeType = -1
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER
            val margin = 30.dpToPx(context).toInt()
            setMargins(margin, margin, margin, margin)
        }
        layoutParams = params
        scaleType = ImageView.ScaleType.FIT_XY
    }
}
