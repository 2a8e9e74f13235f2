/*
 * A draggable floating tool palette that inflates its layout into itself and gives the menu
 * background and each direct child of the tool groups one shared long-press listener that starts a
 * drag of the whole menu. It can turn every tool icon to a common angle. It also binds the drawing
 * view model and shows or hides the photo buttons. currentRotation holds the last angle the icons
 * were animated to. rotateIcons reads it as the start angle and updates it, and
 * FloatingMenuDragListener resets it after a drag to force the animation to run again.
 */
package com.evnevia.iform.apps.elements.drawing.floatingmenu

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.forEach
import androidx.lifecycle.LifecycleOwner
import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.databinding.DrawingFloatingMenuBinding
import com.evnevia.iform.apps.elements.drawing.DrawingArgs
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel

class DrawingFloatingMenu @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * The layout is inflated with attachToParent set to true, so its views become children of this
     * RelativeLayout. The init block reads this property, so it must be declared above that block.
     */
    val binding : DrawingFloatingMenuBinding = DrawingFloatingMenuBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * This is in degrees. A call to rotateIcons with an angle equal to this value does nothing.
     */
    var currentRotation = 0.0f

    init {
        background = ResourcesCompat.getDrawable(resources, R.drawable.drawing_menu_background, null)
        // One listener instance is shared. forEach visits only the direct children of each group.
        val listener = MenuLongClickListener(this)
        setOnLongClickListener(listener)
        binding.btnPaletteTool.setOnLongClickListener(listener)
        binding.llDrawingGroupMain.forEach { it.setOnLongClickListener(listener) }
        binding.llDrawingGroupPencil.forEach { it.setOnLongClickListener(listener) }
        binding.llDrawingGroupEraser.forEach { it.setOnLongClickListener(listener) }
        binding.llDrawingGroupText.forEach { it.setOnLongClickListener(listener) }
        binding.llDrawingGroupShapes.forEach { it.setOnLongClickListener(listener) }
        binding.llDrawingGroupIcons.forEach { it.setOnLongClickListener(listener) }
        binding.llDrawingGroupImages.forEach { it.setOnLongClickListener(listener) }
    }

    /**
     * Rotates the palette button and every group child from currentRotation to the given angle.
     * For example, with currentRotation at 0, rotateIcons(90) animates 0 to 90 and stores 90, and
     * a second rotateIcons(90) is skipped.
     */
    fun rotateIcons(startDegress: Int) {
        if(currentRotation != startDegress.toFloat()) {
            val toDegrees = startDegress.toFloat()

            val animationSet = AnimationSet(true)
            animationSet.interpolator = DecelerateInterpolator()
            // A view animation does not change the view's real rotation, so fillAfter is what
            // keeps the icons at the final angle once the animation ends.
            animationSet.fillAfter = true
            animationSet.isFillEnabled = true

            // The type value 1 is Animation.RELATIVE_TO_SELF, so each icon turns about its own
            // centre (0.5, 0.5) for 200 ms.
            val animRotate = RotateAnimation(currentRotation, toDegrees, 1, 0.5f, 1, .5f)
            animRotate.duration = 200
            animRotate.fillAfter = true

            animationSet.addAnimation(animRotate)

            // The same AnimationSet instance is started on every view, so all icons share one
            // timing.
            binding.btnPaletteTool.startAnimation(animationSet)
            binding.llDrawingGroupMain.forEach { it.startAnimation(animationSet) }
            binding.llDrawingGroupPencil.forEach { it.startAnimation(animationSet) }
            binding.llDrawingGroupEraser.forEach { it.startAnimation(animationSet) }
            binding.llDrawingGroupText.forEach { it.startAnimation(animationSet) }
            binding.llDrawingGroupImages.forEach { it.startAnimation(animationSet) }
            binding.llDrawingGroupIcons.forEach { it.startAnimation(animationSet) }
            binding.llDrawingGroupShapes.forEach { it.startAnimation(animationSet) }

            currentRotation = toDegrees
        }
    }

    /**
     * The photo tool is hidden only when both sources are disabled. For example, disableLibrary
     * true and disableCamera false keeps the photo tool and take-photo buttons visible and hides
     * choose-photo.
     */
    fun setDrawingViewModel(viewModel: DrawingViewModel, lifecycleOwner: LifecycleOwner, args: DrawingArgs) {
        binding.drawingViewModel = viewModel
        binding.lifecycleOwner = lifecycleOwner
        binding.btnPhotoTool.visibility = if(args.disableLibrary && args.disableCamera) View.GONE else View.VISIBLE
        binding.btnTakePhoto.visibility = if(!args.disableCamera) View.VISIBLE else View.GONE
        binding.btnChoosePhoto.visibility = if(args.disableLibrary) View.GONE else View.VISIBLE
    }


}
