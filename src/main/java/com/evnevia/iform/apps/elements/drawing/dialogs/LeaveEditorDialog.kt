/*
 * Asks the user to confirm saving or leaving the editor, depending on a boolean argument set
 * through getInstance. Yes either saves through the parent EditorFragment or turns off its
 * callback and triggers a back press. No only dismisses the dialog.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnevia.iform.apps.elements.EditorFragment
import com.evnevia.iform.apps.elements.R

class LeaveEditorDialog: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val save = requireArguments().getBoolean("extra_back_or_save")

        val message: String
        val title: String

        if (save) {
            message = getString(R.string.dialog_save_drawing_message)
            title = getString(R.string.dialog_save_drawing_title)
        }
        else {
            message = getString(R.string.dialog_leave_drawing_message)
            title = getString(R.string.dialog_leave_drawing_title)
        }

        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(message).setTitle(title)

        // The parent must be an EditorFragment, or the cast throws when Yes is tapped.
        builder.setPositiveButton(R.string.yes, DialogInterface.OnClickListener {dialog, id ->
            val fragment = requireParentFragment() as EditorFragment<*>

            if (save) {
                fragment.save()
            }
            else {
                // The callback is disabled before onBackPressed, so that back press is dispatched
                // while it is turned off.
                fragment.callback.isEnabled = false
                requireActivity().onBackPressed()
            }
            this.dismiss()
        })

        builder.setNegativeButton(R.string.no, DialogInterface.OnClickListener {dialog, id ->
            this.dismiss()
        })

        // The dialog cannot be cancelled, so the user must answer Yes or No.
        isCancelable = false

        return builder.create()
    }

    companion object {
        fun getInstance (save: Boolean): LeaveEditorDialog {
            // A capacity of one fits the single flag read in onCreateDialog.
            val args = Bundle(1).apply {
                putBoolean("extra_back_or_save", save)
            }

            return LeaveEditorDialog().apply { arguments = args }
        }
    }
}
