/*
 * Shows an alert dialog with up to two buttons, capture and library, and either one can be hidden
 * through the arguments that getInstance sets. A click posts 1 or 2 to an ImageSourceViewModel
 * owned by the parent fragment, so the parent observing that same instance receives the choice.
 * The dialog then dismisses itself, while Cancel closes it without posting anything. Because
 * requireParentFragment is used, the dialog must be shown from a parent fragment's child fragment
 * manager.
 */
package com.evnevia.iform.apps.elements

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

/**
 * Displays a dialog prompt to ask the user for a source for an image.
 *
 * The selection of the user is reported back in a [ImageSourceViewModel] and can be facilitated by
 * getting the instance from [ViewModelProvider] for the parent fragment of this dialog.
 *
 * The response contains one of the following values:
 * - 1: indicates the user wants to capture an image
 * - 2: indicates the user wants to choose an image from the library
 */
class ImageSourceDialog : DialogFragment() {
    /**
     * Callback function when a new dialog is created
     * @param savedInstanceState contains the stored instance state of this dialog or null if new
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        val customView = layoutInflater.inflate(R.layout.dialog_image_source, null)
        // Get references to views
        val takeImageBt = customView.findViewById<Button>(R.id.take_image)
        val chooseImageBt = customView.findViewById<Button>(R.id.choose_image)
        // Get access to the viewmodel
        val viewModel =
            ViewModelProvider(requireParentFragment()).get(ImageSourceViewModel::class.java)
        // Get parameters from call
        val args = requireArguments()
        // Both keys must be present, since a missing entry yields null and the cast throws;
        // getInstance always sets them.
        val disableLibrary = args[EXTRA_DISABLE_LIBRARY] as Boolean
        val disableCamera = args[EXTRA_DISABLE_CAMERA] as Boolean
        // Apply parameters to GUI
        takeImageBt.visibility = if (disableCamera) View.GONE else View.VISIBLE
        // If both flags are true neither button shows, and only Cancel remains.
        chooseImageBt.visibility = if (disableLibrary) View.GONE else View.VISIBLE
        // Set onclick callback
        takeImageBt.setOnClickListener {
            // 1 means capture; the view model ignores values outside 1..2.
            viewModel.imageSourceSelected(1)
            // Close dialog
            dismiss()
        }
        chooseImageBt.setOnClickListener {
            // 2 means choose from the library; each click also dismisses, so only one value is
            // posted per showing.
            viewModel.imageSourceSelected(2)
            // Close dialog
            dismiss()
        }
        // Build the dialog
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.image_source_title)
            .setView(customView)
            .setNegativeButton(R.string.cancel_button, null)
        // Return the dialog
        return builder.create()
    }

    companion object {
        // Argument keys
        private const val EXTRA_DISABLE_CAMERA = "extra_disable_camera"
        private const val EXTRA_DISABLE_LIBRARY = "extra_disable_library"

        /**
         * Returns a new instance of [ImageSourceDialog]
         *
         * The user selection is reported as a response in the calling fragment's [ViewModelProvider]
         * that you can access with [ImageSourceViewModel].
         *
         * @param disableCamera hides the option to capture a new image in the dialog
         * @param disableLibrary hides the option to choose a file from the library in
         * the dialog
         *
         * @return a new instance of [ImageSourceDialog]
         */
        fun getInstance(
            disableCamera: Boolean,
            disableLibrary: Boolean
        ): ImageSourceDialog {
            // Capacity 2 matches the two flags stored. Arguments survive recreation of the
            // fragment, unlike constructor parameters.
            val args = Bundle(2)
            args.putBoolean(EXTRA_DISABLE_CAMERA, disableCamera)
            args.putBoolean(EXTRA_DISABLE_LIBRARY, disableLibrary)
            val dialog = ImageSourceDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
