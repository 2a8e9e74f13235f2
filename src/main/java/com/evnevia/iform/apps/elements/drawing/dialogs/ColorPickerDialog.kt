/*
 * Offers three ways to choose a drawing color: a ColorPickerView, four fixed color buttons, and a
 * grid of recent colors read from the view model's drawingData. Every choice closes the dialog.
 * The fixed and recent buttons pass the color to colorPicked, while the picker's listener instead
 * rotates it into the recent colors. Once resumed, the window is made transparent and undimmed.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.GridLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.ColorPickerView
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel

class ColorPickerDialog : DialogFragment() {

    private lateinit var viewModel: DrawingViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_palette_popup, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(view)
        viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)

        val picker = view.findViewById<ColorPickerView>(R.id.colorPicker)
        picker.setViewModel(viewModel)

        // Only the picked color is used, and the second listener argument is ignored.
        picker.setColorListener { color, _ ->
            viewModel.drawingData.rotateRecentColors(color)
            dismiss()
        }

        // Hook up the 4 default colors. If the user clicks one, close this dialog.
        val grid = view.findViewById<GridLayout>(R.id.grid_default_colors)
        // The handler goes on every grid child, so a child whose id matches none of the four
        // branches still closes the dialog without picking a color.
        grid.children.forEach { child ->
            child.setOnClickListener {
                when (it.id) {
                    R.id.btn_color_black -> {
                        viewModel.colorPicked(ResourcesCompat.getColor(resources, R.color.black, null))
                    }
                    R.id.btn_color_red -> {
                        viewModel.colorPicked(ResourcesCompat.getColor(resources, R.color.red, null))
                    }
                    R.id.btn_color_white -> {
                        viewModel.colorPicked(ResourcesCompat.getColor(resources, R.color.white, null))
                    }
                    R.id.btn_color_blue -> {
                        viewModel.colorPicked(ResourcesCompat.getColor(resources, R.color.blue, null))
                    }
                }
                dismiss()
            }
        }

        // Get the Recent Colors grid, get the list of recent colors, show any that exist
        val recentColorsGrid = view.findViewById<GridLayout>(R.id.grid_recent_colors)
        val recentColorsList = viewModel.drawingData.recentColors
        // Cells are walked by grid position, not by list length. With five cells and three recent
        // colors, cells 0 to 2 are filled, and cells 3 and 4 keep their layout visibility and get
        // no click handler.
        for (i in 0 until recentColorsGrid.childCount) {
            val recentColor = recentColorsList.getOrNull(i)
            val child = recentColorsGrid.getChildAt(i)

            if (recentColor != null) {
                child.visibility = View.VISIBLE

                // Each recent-color cell must have a GradientDrawable background, or this cast
                // throws.
                val previewBubble = child.background as GradientDrawable
                // mutate gives this view its own drawable state, so recoloring one bubble does not
                // change others loaded from the same resource.
                previewBubble.mutate()
                previewBubble.setColor(recentColor)
                child.background = previewBubble

                child.setOnClickListener {
                    viewModel.colorPicked(recentColor)
                    dismiss()
                }
            }
        }

        val dialog = builder.create()
        // Window features have to be requested before the dialog is shown, which is why this
        // happens on the freshly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onResume() {
        super.onResume()

        val window = dialog?.window

        // This turns certain parts of the screen transparent.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val params = window?.attributes
        // Removes dimming (DimBehind)
        params?.dimAmount = 0f
        params?.flags = (params?.flags ?: 0) or WindowManager.LayoutParams.FLAG_DIM_BEHIND

        window?.attributes = params
    }
}
