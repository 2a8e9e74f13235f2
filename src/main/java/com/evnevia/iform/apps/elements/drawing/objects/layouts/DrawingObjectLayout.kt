/*
 * Hosts DrawingObject children and handles their placement, selection borders, drag-and-drop
 * moves, deletion and saving, recording adds, moves and deletions as undo actions through the view
 * model. Subclasses supply createObject. addObject uses it to create an object, records an
 * AddObjectAction, adds the view and centers it on the given point once it has a size. A touch
 * down shows the border of each child under the finger. During a drag the dragged object is
 * hidden, the drop re-adds it at the drop point, and the drag end records a MoveAction.
 * setDrawingViewModel must be called before any method that uses viewModel.
 */
package com.evnevia.iform.apps.elements.drawing.objects.layouts

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.children
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.objects.DrawingIcon
import com.evnevia.iform.apps.elements.drawing.objects.DrawingImageOverlay
import com.evnevia.iform.apps.elements.drawing.objects.DrawingObject
import com.evnevia.iform.apps.elements.drawing.objects.DrawingShape
import com.evnevia.iform.apps.elements.drawing.objects.DrawingText
import com.evnevia.iform.apps.elements.drawing.undoredo.Action
import com.evnevia.iform.apps.elements.drawing.undoredo.AddObjectAction
import com.evnevia.iform.apps.elements.drawing.undoredo.DeleteObjectAction
import com.evnevia.iform.apps.elements.drawing.undoredo.MoveAction
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

abstract class DrawingObjectLayout(context : Context, attrs : AttributeSet) :
        FrameLayout(context, attrs) {

    /**
     * Reading this before setDrawingViewModel throws UninitializedPropertyAccessException.
     */
    protected lateinit var viewModel : DrawingViewModel
    /**
     * Offset added to the drop point; nothing in this class changes it from (0, 0).
     */
    private val dragAdjustment = PointF(0F, 0F)

    /**
     * Object position at drag start, used as the old position of the MoveAction.
     */
    private var startX = 0F
    private var startY = 0F

    protected abstract fun createObject() : DrawingObject?

    open fun setDrawingViewModel(viewModel: DrawingViewModel) {
        this.viewModel = viewModel
    }

    internal fun saveAction(action: Action) {
        viewModel.saveAction(action)
    }

    /**
     * Hides the border first; unlike deleteByTag, it records no undo action.
     */
    fun removeChild(child: DrawingObject) {
        child.hideBorder()
        removeView(child)
    }

    /**
     * Save all of the children of this layout
     */
    fun save(screenShotCanvas: Canvas) : Pair<PointF, PointF> {
        // width keeps (largest right edge, smallest left edge) and height keeps (largest bottom,
        // smallest top) across all children, and the result is their union box as (top-left,
        // bottom-right). Children reporting ((10,20),(50,60)) and ((30,5),(90,40)) give
        // ((10,5),(90,60)). With no DrawingObject child, it returns (MAX_VALUE, MAX_VALUE) and
        // (MIN_VALUE, MIN_VALUE).
        var width = PointF(Float.MIN_VALUE,Float.MAX_VALUE)
        var height = PointF(Float.MIN_VALUE,Float.MAX_VALUE)
        for(child in this.children) {
            if(child is DrawingObject) {
                val pointRatio = child.save(screenShotCanvas)
                width.x = max(pointRatio.second.x, width.x)
                width.y = min(pointRatio.first.x, width.y)
                height.x = max(pointRatio.second.y, height.x)
                height.y = min(pointRatio.first.y, height.y)

            }
        }
        return Pair(PointF(width.y, height.y), PointF(width.x, height.x))
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if(ev != null) {
            // On every touch down all borders are hidden, and each child whose hit rectangle holds
            // the touch shows its border, so overlapping children can all show one. The event then
            // goes on to the children as usual.
            if(ev.actionMasked == MotionEvent.ACTION_DOWN) {
                val hitRect = Rect()
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child is DrawingObject) {
                        child.hideBorder()
                        child.getHitRect(hitRect)
                        if (hitRect.contains(
                                ev.x.roundToInt(),
                                ev.y.roundToInt()
                            )
                        ) {
                            child.showBorder()
                        }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    protected fun hideChildBorders() {
        for(child in this.children) {
            if(child is DrawingObject) {
                child.hideBorder()
            }
        }
    }

    protected open fun addObject(point: PointF?): DrawingObject? {
        // A null point adds nothing and returns null, as does a null result from createObject.
        if(point != null) {
            val dropPoint =
                PointF(point.x, point.y)

            val obj = createObject()
            if(obj != null) {
                // Clears the will-not-draw flag so the object's onDraw is called.
                obj.setWillNotDraw(false)
                viewModel.saveAction(
                    AddObjectAction(
                        this,
                        obj
                    )
                )
                addView(obj)
                // positionObject needs the object's width and height. Before the first layout it
                // waits for a layout change, then removes the listener so later layouts do not
                // move the object again.
                if (ViewCompat.isLaidOut(obj) && !obj.isLayoutRequested) {
                    this.positionObject(obj, dropPoint)
                } else {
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
                            positionObject(obj, dropPoint)
                        }
                    })
                }
                return obj
            }
        }
        return null
    }

    protected fun positionObject(view : DrawingObject, dropPoint: PointF) {
        // Centers the view on dropPoint. width / 2 is integer division, so a 101×60 view dropped
        // at (300, 200) gets x 250 and y 170.
        view.x = dropPoint.x - (view.width / 2)
        view.y = dropPoint.y - (view.height / 2)
        view.calculateNewCornerPoint()
    }

    override fun onDragEvent(event: DragEvent?): Boolean {
        // Only drags whose local state is a DrawingObject are handled; returning true for them
        // keeps this layout receiving the rest of that drag's events.
        if(event != null && event.localState is DrawingObject) {
            val view = event.localState as View
            when(event.action) {
                //Start dragging, saves the starting point
                DragEvent.ACTION_DRAG_STARTED -> {
                    startX = view.x
                    startY = view.y
                    // GONE hides the object for the whole drag; ACTION_DRAG_ENDED shows it again.
                    view.visibility = View.GONE
                }

                //Drag ended, show the view again and save the move
                DragEvent.ACTION_DRAG_ENDED -> {
                    view.visibility = View.VISIBLE
                    val obj = view as DrawingObject

                    // A move is recorded only when the object's type matches this layout's type,
                    // so a layout of another kind that also receives this drag end records
                    // nothing.
                    if(obj is DrawingIcon && this is DrawingIconLayout) {
                        saveAction(MoveAction(
                            obj.objectModifications.position,
                            startX, startY,
                            obj.x, obj.y))
                    } else if(obj is DrawingText && this is DrawingTextLayout) {
                        saveAction(MoveAction(
                            obj.objectModifications.position,
                            startX, startY,
                            obj.x, obj.y))
                    } else if(obj is DrawingShape && this is DrawingShapeLayout) {
                        saveAction(MoveAction(
                            obj.objectModifications.position,
                            startX, startY,
                            obj.x, obj.y))
                    } else if(obj is DrawingImageOverlay && this is DrawingImageOverlayLayout) {
                        saveAction(MoveAction(
                            obj.objectModifications.position,
                            startX, startY,
                            obj.x, obj.y))
                    }
                }

                //This is where you dropped to the new location
                DragEvent.ACTION_DROP -> {
                    val obj = view as DrawingObject
                    // Removing and re-adding puts the object last among the children, so it draws
                    // above the others.
                    removeView(view)
                    this.positionObject(obj, PointF((event.x + dragAdjustment.x),
                            (event.y + dragAdjustment.y)))
                    addView(obj)
                    // Only the dropped object keeps its border afterwards.
                    for (child : View in children) {
                        if(child is DrawingObject) {
                            child.hideBorder()
                        }
                    }
                    obj.showBorder()
                }
            }
            return true
        }
        return false
    }

    internal fun showDeleteDialog(tag : String) {
        viewModel.showDeleteObjectDialog(tag)
    }

    /**
     * Only the first child whose tag equals the given tag is removed. Its DeleteObjectAction is
     * saved before removal, and the loop stops right after the removal.
     */
    fun deleteByTag(tag : String) {
        for(child in this.children) {
            if(child is DrawingObject) {
                if(child.tag == tag) {
                    viewModel.saveAction(
                        DeleteObjectAction(
                            this,
                            child
                        )
                    )

                    this.removeChild(child)
                    break
                }
            }
        }
    }
}
