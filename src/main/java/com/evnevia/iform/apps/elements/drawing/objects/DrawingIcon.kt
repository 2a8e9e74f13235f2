/*
 * A drawing object that shows one drawable in a padded ImageView. For internal drawables only, it
 * lets the drawing color tint that drawable. The full constructor registers its IconObserver with
 * the view model's icon helper. Hiding the border unregisters it; showing the border registers it
 * again and pushes the icon's item and color back to the view model. Color changes from the
 * observer are saved as ColorChangeAction entries that hold the IconModifications handle, so undo
 * and redo also go through updateColor.
 */
package com.evnevia.iform.apps.elements.drawing.objects

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.lifecycle.Observer

import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.dpToPx
import com.evnevia.iform.apps.elements.drawing.dialogs.ChooserItem
import com.evnevia.iform.apps.elements.drawing.undoredo.ColorChangeAction

class DrawingIcon : DrawingObject {
    private lateinit var viewModel: DrawingViewModel
    private var drawable: Drawable? = null
    /**
     * Replaced in the full constructor; the one-argument constructor keeps this bare view.
     */
    private var imageView = ImageView(context)
    internal var color = Color.BLACK
    internal var isInternalDrawable = false
    internal val modifications = IconModifications()
    private val observer = IconObserver()

    constructor(context: Context) : super(context) {

    }

    /**
     * 100dp square with 30dp padding on each side leaves 40dp for the drawable.
     */
    constructor(context: Context, drawable: Drawable?, isInternalDrawable: Boolean, viewModel: DrawingViewModel) : this(context) {
        this.drawable = drawable
        this.isInternalDrawable = isInternalDrawable
        this.viewModel = viewModel
        viewModel.iconObserverHelper.updateObserver(observer)
        // Only the field is set here; no color filter is applied until updateColor runs.
        color = viewModel.drawingData.color
        val size = 100.dpToPx(context).toInt()
        setParams(size, size)
        val i = 30.dpToPx(context).toInt()
        imageView = ImageView(context)
        imageView.setPadding(i, i, i, i)
        imageView.setImageDrawable(drawable)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(imageView)
        bringButtonsToFront()
        contentView = imageView
    }

    /**
     * Field and filter change together, and only for internal drawables; other drawables keep
     * their own colors.
     */
    internal fun updateColor(color: Int) {
        if (isInternalDrawable) {
            this.color = color
            imageView.setColorFilter(color)
        }
    }

    override fun hideBorder() {
        super.hideBorder()
        viewModel.iconObserverHelper.updateObserver(null)
    }

    override fun showBorder() {
        super.showBorder()
        viewModel.iconObserverHelper.updateObserver(observer)
        viewModel.drawingData.icon.iconItem = ChooserItem.IconItem(isInternalDrawable, color, drawable!!)
        viewModel.colorPicked(color)
        viewModel.drawableChosen(1)
    }

    override fun getPrefix(): String = "icon"

    inner class IconModifications {
        val color = object : ObjectColor {
            override fun update(color: Int) {
                this@DrawingIcon.updateColor(color)
            }
        }
    }

    inner class IconObserver {
        private val colorObserver = Observer<Int> { t ->
            if (isInternalDrawable) {
                // Equal colors are skipped, so no no-op action reaches the undo history.
                if (t != color) {
                    // The new color is passed before the current one, which the action needs to
                    // restore the old color.
                    viewModel.saveAction(ColorChangeAction(modifications.color, t!!, color))
                    updateColor(t)
                }
            }
        }

        /**
         * Runs the same Observer logic directly, without any LiveData.
         */
        fun colorChanged(color: Int) {
            colorObserver.onChanged(color)
        }
    }
}
