package com.evnevia.iform.apps.elements.drawing.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.DrawingFragment
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.floatingmenu.FontSizeSlider
import com.evnevia.iform.apps.elements.drawing.floatingmenu.LineWeightSlider
import com.evnevia.iform.apps.elements.drawing.floatingmenu.OpacitySlider
import com.evnevia.iform.apps.elements.drawing.floatingmenu.Slider

/**
 * Dialog for draw menu items that adjust a value with a slider.
 */
class SliderDialog : AttributeDialog() {

    /**
     * Holds only the factory; each call builds a new dialog.
     */
    companion object { //Singleton

        /**
         * Creates and returns an instance of SliderDialog.
         * @param sliderType type of slider to add to dialog. FONT_SIZE = 3; LINE_WEIGHT = 1; OPACITY = 2;
         * @return SliderDialog instance
         */
        fun getInstance(sliderType: Int) : SliderDialog {
            // This rejects bad types when the dialog is created, before it is shown, rather than
            // later inside onCreateDialog.
            if (!(1..3).contains(sliderType)) throw IllegalArgumentException("Invalid Slider Type")

            //Create and set arguments - extra data attached to dialog ON CREATION
            val args = Bundle(1)
                .apply {
                    // Storing the type in arguments keeps it across recreation; onCreateDialog
                    // reads it back under "slider_type".
                    putInt("slider_type", sliderType)
                }

            return SliderDialog().apply { arguments = args }
        }
    }

    //Member variables

    private lateinit var slider: Slider

    /**
     * Called when the dialog was canceled, passing initial and entered progress values of slider.
     * @param dialog the dialog that was canceled will be passed into the method.
     */
    override fun onCancel(dialog: DialogInterface) {
        // The base cancel handling runs first, before the changes are reported to the view model.
        super.onCancel(dialog)

        //Get the parent fragment (DrawingFragment) viewModel
        val viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)
        // The change is reported only when the slider type matches the current drawing state.
        // Opacity (2) and mismatched states report nothing here.
        if (type == 1 && viewModel.drawingState.value == DrawingFragment.STATE.SHAPES) { //Line weight
            //Call viewModel shapeObserverHelper with initial slider progress, and current slider progress
            viewModel.shapeObserverHelper.lineWeightChanged(slider.initialProgress.toFloat(), slider.actualProgress.toFloat(), true)
        } else if(type == 3 && viewModel.drawingState.value == DrawingFragment.STATE.TEXT) { //Font size
            // The start and end progress are both passed, so the helper receives the value before
            // and after the drag.
            viewModel.textObserverHelper.sizeChanged(slider.initialProgress.toFloat(), slider.actualProgress.toFloat(), true)
        }
    }

    /**
     * Initializes slider and views.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        // The root is null because a dialog view has no parent yet; layout params are set on the
        // slider explicitly instead.
        val root = layoutInflater.inflate(R.layout.dialog_attribute, null) as LinearLayout //Root of dialog UI

        //Set type by arguments passed in by instance, get slider object for type
        type = arguments?.getInt("slider_type")!!
        val context = requireContext()
        // The numbers 1, 2 and 3 must match the codes that getInstance validates.
        slider = when (type) {
            1 -> LineWeightSlider(context) //Line weight
            2 -> OpacitySlider(context) //Opacity
            3 -> FontSizeSlider(context) //Font size
            else -> throw IllegalArgumentException("Invalid Slider Type")
        }

        //Set slider dimensions
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100F, resources.displayMetrics).toInt()
        // The height is 100 dp converted to pixels. For example, at density 3.0 it is 300 px.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height).apply { gravity = Gravity.CENTER }
        slider.layoutParams = params

        //Add views
        root.addView(slider)

        //Initialize dialog ui views and view model
        val viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)
        // The view model must be attached before the dialog is shown so that slider changes have
        // somewhere to go.
        slider.setViewModel(viewModel)
        // This uses the platform AlertDialog rather than the AppCompat one used in
        // ModifyTextDialog.
        return AlertDialog.Builder(context).setView(root).create() //Builds and returns AlertDialog
    }
}
