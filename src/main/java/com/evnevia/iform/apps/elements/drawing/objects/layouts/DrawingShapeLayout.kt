/*
 * Turns each shape finished on an overlaid ShapeDrawView into a DrawingShape child, records it as
 * an undoable add, and places it on this layout. setDrawingViewModel must run before any drawing,
 * because it creates the ShapeDrawView with this layout as its completion listener. When a shape
 * finishes, shapeCompleted copies its bounds and path into the reused rect and path fields, and
 * createObject then reads them. If the new child has not been laid out yet, positioning waits for
 * its first layout pass.
 */
package com.evnevia.iform.apps.elements.drawing.objects.layouts

import android.content.Context
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.ShapeDrawView
import com.evnevia.iform.apps.elements.drawing.objects.DrawingObject
import com.evnevia.iform.apps.elements.drawing.objects.DrawingShape
import com.evnevia.iform.apps.elements.drawing.undoredo.AddObjectAction

internal class DrawingShapeLayout(context: Context, attrs: AttributeSet) :
    DrawingObjectLayout(context, attrs), ShapeCompletionListener {

    /**
     * Created in setDrawingViewModel, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var shapeDrawView: ShapeDrawView
    /**
     * Holds the bounds of the latest completed shape. shapeCompleted overwrites it each time, just
     * before createObject reads it.
     */
    private val rect = RectF()
    private val path = Path()

    override fun createObject(): DrawingObject {
        return DrawingShape(context, rect, path, viewModel)
    }

    override fun setDrawingViewModel(viewModel: DrawingViewModel) {
        super.setDrawingViewModel(viewModel)
        shapeDrawView = ShapeDrawView(context, viewModel, this)
        val layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        shapeDrawView.layoutParams = layoutParams
        shapeDrawView.currentShape = 1
        // MATCH_PARENT makes the ShapeDrawView span the whole layout, on top of the children
        // already added.
        addView(shapeDrawView)
    }

    /**
     * Returns null because shapes come only from shapeCompleted, never from a tap position.
     */
    override fun addObject(position: PointF?): DrawingObject? {
        return null
    }

    override fun shapeCompleted(shapeRect: RectF, shapePath: Path) {
        hideChildBorders()
        rect.set(shapeRect)
        path.set(shapePath)
        val obj = createObject()
        val shape = obj
        // Clears the will-not-draw flag so that the object's own onDraw is called.
        obj.setWillNotDraw(false)
        // The action is saved before addView. Undo later removes this same object through
        // removeChild.
        viewModel.saveAction(AddObjectAction(this, obj))
        obj.x = shapeRect.left
        obj.y = shapeRect.top
        addView(obj)

        // Before its first layout the child has no size, so a one-shot listener waits for layout,
        // removes itself, then positions the child at the shape's centre. For example, bounds
        // (10,20,110,70) give the centre (60,45).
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
                    positionObject(shape, PointF(shapeRect.centerX(), shapeRect.centerY()))
                }
            })
        } else {
            positionObject(obj, PointF(shapeRect.centerX(), shapeRect.centerY()))
        }
    }
}
