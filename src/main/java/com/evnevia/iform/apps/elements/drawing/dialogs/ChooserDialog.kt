/*
 * Shows a two-column grid of drawables for picking an icon or a shape. getInstance chooses the
 * subclass from a numeric type and stores that type in the arguments, and onCreateDialog reads it
 * back to set the title and the adapter mode before subclasses fill the adapter. A selection and a
 * cancel both report the same type to the parent fragment's DrawingViewModel.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel

abstract class ChooserDialog : DialogFragment(), ChooserSelectionListener {

    companion object {
        // Type 1 is the icon chooser, type 2 the shape chooser
        fun getInstance(type: Int): ChooserDialog {
            // Keeping the type in the arguments lets it survive fragment recreation, where the
            // no-argument constructor is used.
            val args = Bundle(1).apply { putInt("extra_type", type)  }
            val dialog: ChooserDialog = when (type) {
                2 -> { ShapeChooserDialog() }
                1 -> { IconChooserDialog() }
                else -> {throw IllegalArgumentException("Invalid Chooser Type")}
            }

            dialog.arguments = args
            return dialog
        }
    }

    protected lateinit var viewModel: DrawingViewModel
    protected lateinit var adapter: DrawingIconRecyclerAdapter

    /**
     * Read from the arguments in onCreateDialog, so it is -1 only before that runs.
     */
    private var type = -1

    /**
     * Called at the end of onCreateDialog, after the adapter is assigned, so implementations can
     * fill it.
     */
    abstract fun loadAdapterData()

    override fun onCancel(dialog: DialogInterface) {
        // Inform the viewModel that the drawable was changed
        viewModel.drawableChosen(type)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_chooser, null)
        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setView(view)
        // requireParentFragment throws unless this dialog was shown as a child fragment, so
        // callers must use the drawing fragment's child fragment manager.
        viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)

        // Get the title TextView and give it the correct text
        val tvTitle = view.findViewById<TextView>(R.id.tv_chooser_title)
        type = requireArguments().getInt("extra_type")

        tvTitle.text = when (type) {
            2 -> { getString(R.string.dialog_choose_shape) }
            1 -> { getString(R.string.dialog_choose_icon) }
            else -> {throw IllegalArgumentException("Invalid Chooser Type")}
        }

        val rvIcons = view.findViewById<RecyclerView>(R.id.rv_choose_icon)
        rvIcons.addItemDecoration(IconSpacingDecoration())
        // The boolean puts the adapter in shape mode for type 2, and this dialog is passed in as
        // its selection listener.
        adapter = DrawingIconRecyclerAdapter(type == 2, this)
        rvIcons.adapter = adapter
        rvIcons.layoutManager = GridLayoutManager(requireContext(), 2)

        loadAdapterData()
        return dialogBuilder.create()
    }

    /** This gets called when a selection is made. */
    override fun onItemSelected(item: ChooserItem, index: Int) {
        // The chosen item and index are not read here; only the type is passed on, the same as on
        // cancel.
        viewModel.drawableChosen(type)
        dismiss()
    }

    override fun onResume() {
        super.onResume()

        val window = dialog?.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val params = window?.attributes

        // Removes dimming (DimBehind)
        params?.dimAmount = 0f
        params?.flags = (params?.flags ?: 0) or WindowManager.LayoutParams.FLAG_DIM_BEHIND

        // Assigning the attributes back applies the zero dim amount together with the transparent
        // background.
        window?.attributes = params
    }
}
