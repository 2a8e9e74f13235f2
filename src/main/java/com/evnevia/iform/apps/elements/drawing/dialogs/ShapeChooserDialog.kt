package com.evnevia.iform.apps.elements.drawing.dialogs

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import com.evnevia.iform.apps.elements.drawing.dpToPx

/**
 * ChooserDialog subclass to accommodate choosing shapes with menu item.
 */
class ShapeChooserDialog : ChooserDialog() {

    //Member variables

    private val stroke : Float = 10f //Stroke width of outlined shapes

    /**
     * Fills the adapter with Drawables that represent the selectable shapes.
     */
    override fun loadAdapterData() {

        //Create outlined Square shape Drawable
        val outlineSquare = GradientDrawable().apply {
            // Changing shape after setColor would not reset the fill, but setting shape first
            // keeps this matching the other GradientDrawables.
            shape = GradientDrawable.RECTANGLE
            setColor(ColorStateList.valueOf(Color.TRANSPARENT))
            // The border width is the 10f stroke truncated to 10 px. It is raw pixels, not dp.
            setStroke(stroke.toInt(), ColorStateList.valueOf(viewModel.drawingData.color))
        }

        //Create filled Square shape Drawable
        val fillSquare = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ColorStateList.valueOf(viewModel.drawingData.color))
        }

        //Create outlined Triangle shape Drawable
        val outlinePath = Path()
        // This is the side of the square triangle canvas in pixels. For example, at density 2.0,
        // 75 dp gives 150 px.
        val length = dpToPx(75, requireContext())
        // Path(outlinePath) stores a copy, so the reset before the filled triangle does not erase
        // this outline.
        val outlineTriangle = ShapeDrawable(PathShape(Path(outlinePath.apply { //Use copy of path
            // The points are inset by the stroke width so the 10 px stroke, which is centred on
            // the path, is not clipped at the edges. On a 150 px canvas the points are (75,10),
            // (140,140) and (10,140).
            moveTo(length / 2f, stroke) //Top point
            lineTo(length - stroke, length - stroke) //Bottom right point
            lineTo(0f + stroke, length - stroke) //Bottom left point
            close()
        }), length.toFloat(), length.toFloat())).apply {
            // An intrinsic size of -1 lets the drawable fill whatever bounds it gets instead of
            // forcing a fixed size.
            intrinsicWidth = -1
            intrinsicHeight = -1
            paint.set(Paint().apply {
                flags = Paint.ANTI_ALIAS_FLAG
                color = viewModel.drawingData.color
                style = Paint.Style.STROKE
                strokeWidth = stroke
            })
        }

        //Create filled Triangle shape Drawable
        outlinePath.reset() //Reuse for filled shape
        // No copy is needed here because outlinePath is not touched again after this.
        val fillTriangle = ShapeDrawable(PathShape(outlinePath.apply { //Use path itself
            // A fill has no stroke to clip, so the triangle uses the full canvas.
            moveTo(length / 2f, 0f) //Top point
            lineTo(length.toFloat(), length.toFloat()) //Bottom right point
            lineTo(0f, length.toFloat()) //Bottom left point
            close()
        }, length.toFloat(), length.toFloat())).apply {
            intrinsicWidth = -1
            intrinsicHeight = -1
            paint.set(Paint().apply {
                flags = Paint.ANTI_ALIAS_FLAG
                color = viewModel.drawingData.color
                style = Paint.Style.FILL
            })
        }

        //Create outlined Circle shape Drawable
        val outlineCircle = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ColorStateList.valueOf(Color.TRANSPARENT))
            setStroke(stroke.toInt(), ColorStateList.valueOf(viewModel.drawingData.color))
        }

        //Create filled Circle shape Drawable
        val fillCircle = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ColorStateList.valueOf(viewModel.drawingData.color))
        }

        //Create line shape Drawable
        val line = GradientDrawable().apply {
            // A LINE shape draws only its stroke, so no fill colour is set.
            shape = GradientDrawable.LINE
            setStroke(stroke.toInt(), ColorStateList.valueOf(viewModel.drawingData.color))
        }

        //Load Adapter Data
        val items: List<ChooserItem> = listOf(outlineSquare, fillSquare, outlineTriangle, fillTriangle, outlineCircle, fillCircle, line).map { drawable ->
            ChooserItem.ShapeItem(drawable)
        }
        // The order of this list is relied on by the position indices in onItemSelected;
        // reordering it mislabels the shapes.
        adapter.updateData(items)
    }

    /**
     * Sets the DrawingViewModel drawing data (shape) to the selected shape.
     * @param item the chosen item
     * @param position position of item chosen.
     */
    override fun onItemSelected(item: ChooserItem, position: Int) {
        //Set ShapeData drawable to selected shape drawable
        viewModel.drawingData.shape.s = item.drawable

        //Set ShapeData shape to selected shape
        viewModel.drawingData.shape.setShape(when (position) {
            // These names must follow the item order built in loadAdapterData.
            0 -> "outlinesquare"
            1 -> "fillsquare"
            2 -> "outlinetriangle"
            3 -> "filltriangle"
            4 -> "outlinecircle"
            5 -> "fillcircle"
            6 -> "line"
            else -> throw IllegalArgumentException("Invalid shape")
        })

        //Set ShapeData shapeType and fillType (fillType: 11 = outline, 10 = fill)
        val (shapeType, fillType) = when (position) {
            // The first number is the shape type and the second the fill type. A line is given the
            // outline fill type, 11.
            0 -> Pair(3, 11) //Outline square
            1 -> Pair(3, 10) //Fill square
            2 -> Pair(6, 11) //Outline triangle
            3 -> Pair(6, 10) //Fill triangle
            4 -> Pair(5, 11) //Outline circle
            5 -> Pair(5, 10) //Fill circle
            6 -> Pair(1, 11) //Line
            else -> throw IllegalArgumentException("Invalid Shape")
        }

        // These fields are set before super.onItemSelected so that anything it triggers sees the
        // complete shape data.
        viewModel.drawingData.shape.shapeType = shapeType
        viewModel.drawingData.shape.fillType = fillType

        //Call super onItemSelected method with item, indicating shape has been chosen
        super.onItemSelected(item, position)
    }
}
