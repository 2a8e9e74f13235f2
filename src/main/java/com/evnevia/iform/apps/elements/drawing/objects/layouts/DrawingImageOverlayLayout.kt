/*
 * Adds an image overlay object built from the view model's pending URI data, centers it in this
 * layout and records the addition for undo.
 */
package com.evnevia.iform.apps.elements.drawing.objects.layouts

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.core.view.ViewCompat
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.objects.DrawingImageOverlay
import com.evnevia.iform.apps.elements.drawing.objects.DrawingObject
import com.evnevia.iform.apps.elements.drawing.undoredo.AddObjectAction

@Suppress("UNUSED")
internal class DrawingImageOverlayLayout : NonTextDrawingObjectLayout {
    constructor(context : Context, attrs : AttributeSet) : super(context, attrs)

    fun addOverlay() {
        addObject(null)
    }

    /**
     * The point argument is ignored. Nothing is added while uriData is UriDataNone, and uriData is
     * reset to UriDataNone after each add, so one pending URI yields one overlay.
     */
    override fun addObject(point: PointF?): DrawingObject? {
        if(viewModel.uriData !is DrawingViewModel.UriData.UriDataNone) {
            hideChildBorders()

            val obj = createObject()

            viewModel.saveAction(AddObjectAction(this,obj))

            addView(obj)
            //Now that the overlay has been created, set the uri data back to none.
            viewModel.uriData = DrawingViewModel.UriData.UriDataNone

            // Centering needs the object's measured size, so it waits for the first layout when
            // needed. In an 800×600 layout, a 200×100 overlay lands at x 300, y 250.
            if(ViewCompat.isLaidOut(obj) && !obj.isLayoutRequested) {
                this.positionObject(obj, PointF((width).toFloat() / 2, (height).toFloat() / 2))
            } else {
                obj.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)
                        positionObject(obj, PointF((width).toFloat() / 2, (height).toFloat() / 2))
                    }
                })
            }
            return obj
        }
        return null
    }

    override fun createObject(): DrawingObject {
        return DrawingImageOverlay(context, viewModel.uriData)
    }
}
