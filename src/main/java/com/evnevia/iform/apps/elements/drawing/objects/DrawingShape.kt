/*
 * Shows a drawn shape as a movable drawing object and keeps it in sync with the shared
 * DrawingViewModel. The constructor sizes the container around a ShapeView built from the model's
 * current shape settings, then registers this shape's ShapeObserver with the model's observer
 * helper. Selecting the shape copies its properties back into the model and registers its observer
 * again, so color and line-weight edits go to it; deselecting clears the observer. ShapeObserver
 * applies incoming edits and records undo entries that replay through ShapeModifications.
 */
package com.evnevia.iform.apps.elements.drawing.objects

import android.content.Context
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.dpToPx
import com.evnevia.iform.apps.elements.drawing.undoredo.ColorChangeAction
import com.evnevia.iform.apps.elements.drawing.undoredo.LineWeightChangeAction

class DrawingShape : DrawingObject {
    lateinit var shapeView: ShapeView
    lateinit var viewModel: DrawingViewModel
    private val modifications = ShapeModifications()
    val observer = ShapeObserver()

    constructor(context: Context) : super(context)
    constructor(context: Context, rect: RectF, path: Path, viewModel: DrawingViewModel) : this(context) {
        this.viewModel = viewModel
        viewModel.shapeObserverHelper.updateObserver(observer)

        // The container is the shape's bounds plus this padding on every side; for example, a
        // 100x50 rect with 60px of padding gives a 220x170 container.
        val padding = dpToPx(30, context).toInt()
        setParams(
            (rect.right - rect.left).toInt() + padding * 2,
            (rect.bottom - rect.top).toInt() + padding * 2
        )

        with(viewModel) {
            shapeView = ShapeView(
                context,
                path,
                (rect.right - rect.left).toInt(),
                (rect.bottom - rect.top).toInt(),
                drawingData.shape.fillType,
                drawingData.shape.strokeWidth.toFloat(),
                drawingData.color,
                drawingData.shape.shapeType,
                drawingData.shape.s
            )
        }
        addView(shapeView)
        bringButtonsToFront()
        contentView = shapeView

        // Before the first layout the rotate button's width and height are still 0, so the offset
        // is deferred until layout has run.
        if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // The listener removes itself, so the offset is applied only once and later
                    // layouts do not move the shape again.
                    v!!.removeOnLayoutChangeListener(this)
                    x -= binding.objectRotate.width
                    y -= binding.objectRotate.height
                }
            })
        } else {
            x -= binding.objectRotate.width
            y -= binding.objectRotate.height
        }
    }

    override fun getPrefix(): String {
        return "shape"
    }

    override fun showBorder() {
        super.showBorder()
        // Update shape properties.
        viewModel.shapeObserverHelper.updateObserver(observer)
        // These calls push the selected shape's color, weight, icon and type into the model, so
        // the controls show this shape's values rather than the last ones used.
        viewModel.colorPicked(shapeView.getColor())
        viewModel.drawingData.shape.strokeWidth = shapeView.getLineWeight()
        viewModel.drawingData.shape.s = shapeView.getShapeIcon()
        val (first, fillType) = shapeView.getShapeType()
        viewModel.drawingData.shape.shapeType = first
        viewModel.drawingData.shape.fillType = fillType
        viewModel.drawableChosen(2)
    }

    /**
     * Hide the border of shape.
     */
    override fun hideBorder() {
        super.hideBorder()
        // With no observer registered, later color or weight edits no longer reach this shape.
        viewModel.shapeObserverHelper.updateObserver(null)
    }

    /**
     * These callbacks are handed to the undo actions, and each one updates both the ShapeView and
     * the view model.
     */
    inner class ShapeModifications {
        val color = ObjectColor { color: Int ->
            shapeView.updateShape(null, color)
            viewModel.colorPicked(color)
        }
        val lineWeight = ObjectLineWeight { lineWeight: Float ->
            shapeView.updateShape(lineWeight, null)
            viewModel.drawingData.shape.strokeWidth = lineWeight.toInt()
        }
    }

    inner class ShapeObserver {
        private val colorObserver = Observer<Int> { integer: Int? ->
            // Record the change for undo only when the color actually differs.
            if (integer != shapeView.getColor())
                // The action is built from the new color and then the shape's current color, and
                // it is saved before the shape changes.
                viewModel.saveAction(ColorChangeAction(modifications.color, integer!!, shapeView.getColor()))

            shapeView.updateShape(null, integer)
        }
        /**
         * Unlike the callbacks in ShapeModifications, this observer changes only the view and not
         * drawingData's stroke width.
         */
        private val lineWeightObserver = Observer<Float> { lineWeight: Float? ->
            shapeView.updateShape(lineWeight, null)
        }

        fun colorChanged(color: Int) {
            colorObserver.onChanged(color)
        }

        fun lineWeightChanged(oldLineWeight: Float, newLineWeight: Float, fromXml: Boolean) {
            // If slider is released and new value is changed from old value then update stack.
            // Must occur before onChanged(lineWeight) is called to save the PREVIOUS state
            // before applying the current line weight change.
            if (fromXml && oldLineWeight != newLineWeight)
                // Uses newLineWeight so the entry holds the weight the slider was released at,
                // paired with the weight before the change.
                viewModel.saveAction(LineWeightChangeAction(modifications.lineWeight, oldLineWeight, newLineWeight))

            // The weight is applied on every call, including while the slider is still moving, but
            // an undo entry is saved only on release.
            lineWeightObserver.onChanged(newLineWeight)
        }
    }
}
