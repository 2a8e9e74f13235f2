/*
 * Confirms deletion of one drawing object identified by a string tag; getInstance stores the tag
 * in the arguments, and the positive button hands it to the parent fragment's DrawingViewModel.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel

class DeleteObjectDialog : DialogFragment() {
    companion object {
        fun getInstance(tag: String): DeleteObjectDialog {
            val args = Bundle(1).apply { putString("extra_tag", tag) }
            val dialog = DeleteObjectDialog()
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)
        // This is null if the dialog was created without getInstance, and the positive button then
        // throws at tag!!.
        val tag = requireArguments().getString("extra_tag")

        val builder = AlertDialog.Builder(requireContext())

        builder.setTitle(R.string.dialog_delete_object)
        builder.setMessage(R.string.dialog_delete_object_message)

        builder.setPositiveButton(R.string.dialog_delete_drawing_affirm) { _, _ ->
            viewModel.deleteObjectDialogClosed(tag!!)
            dismiss()
        }

        // Declining leaves the view model untouched, and no callback is made.
        builder.setNegativeButton(R.string.menu_no) { _, _ ->
            dismiss()
        }

        return builder.create()
    }
}
