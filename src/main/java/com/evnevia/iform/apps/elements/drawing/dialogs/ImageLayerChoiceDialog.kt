/*
 * Offers two buttons, each of which passes a layer choice to DrawingViewModel.photoLayerChosen and
 * closes the dialog.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel

class ImageLayerChoiceDialog: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = layoutInflater.inflate(R.layout.dialog_image_layer_choice, null)
        val backgroundButton = layout.findViewById<Button>(R.id.btn_use_as_background)
        val overlayButton = layout.findViewById<Button>(R.id.btn_overlay_image)

        // Scoped to the parent fragment, so the dialog must be shown from that fragment's child
        // fragment manager and shares its view model.
        val viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)

        // 1 = use as background
        backgroundButton.setOnClickListener {
            viewModel.photoLayerChosen(1)
            dismiss()
        }

        // 2 = overlay image
        overlayButton.setOnClickListener {
            viewModel.photoLayerChosen(2)
            dismiss()
        }

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(layout)
        builder.setCancelable(false)
        // DialogFragment applies its own cancelable flag to the dialog, so this line is what stops
        // back presses and outside taps from closing it. Only a button press ends the dialog.
        isCancelable = false

        return builder.create()
    }
}
