/*
 * Asks for confirmation before clearing the drawing; only the positive button tells the parent
 * fragment's DrawingViewModel, while the negative button just closes the dialog.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel

class ClearDrawingDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The view model is scoped to the parent fragment, so this dialog must be shown through
        // that fragment's child fragment manager.
        val viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)
        val builder = AlertDialog.Builder(requireContext())

        builder.setTitle(R.string.dialog_delete_drawing_title)
        builder.setMessage(R.string.dialog_delete_drawing_message)

        builder.setPositiveButton(R.string.dialog_delete_drawing_affirm) { _, _ ->
            viewModel.clearDrawingDialogClosed()
            dismiss()
        }

        builder.setNegativeButton(R.string.menu_no) { _, _ ->
            dismiss()
        }

        return builder.create()
    }
}
