/*
 * Asks the user to confirm extra-large images, and on OK calls acceptExtraLargeData on the
 * SettingsViewModel shared across the hosting activity.
 */
package com.dalledor.apps.iform.core.settings

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders

import com.dalledor.apps.iform.core.R

class ExtraLargeImageAlert : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Scoping to the activity reaches the same view model instance as the activity's other
        // fragments.
        val viewModel = ViewModelProviders.of(this@ExtraLargeImageAlert.requireActivity()).get(SettingsViewModel::class.java)
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.notice)
        builder.setMessage(R.string.image_size_alert)
        builder.setPositiveButton(R.string.ok) { _, _ -> viewModel.acceptExtraLargeData() }
        // The null listener means Cancel just closes the dialog and changes nothing.
        builder.setNegativeButton(R.string.cancel_button, null)
        // The dialog is returned to DialogFragment, which shows and dismisses it with the fragment.
        return builder.create()
    }
}
