package com.evnevia.iform.apps.elements.drawing.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.showKeyboard

/**
 * Displays with menu item that allows users to modify existing text.
 */
class ModifyTextDialog : DialogFragment() {

    /**
     * Holds only the factory; each call returns a new dialog, not a shared instance.
     */
    companion object { //Singleton

        /**
         * Creates and returns instance of the dialog.
         * @param currentText: existing text to modify.
         * @return ModifyTextDialog instance holding the text to modify.
         */
        fun getInstance(currentText: String) : ModifyTextDialog {

            //Create and set arguments - extra data attached to fragment ON CREATION
            val arguments = Bundle(1)
                .apply {
                    // The text goes into arguments rather than a field so it survives the fragment
                    // being recreated; onCreateDialog reads it back under the same "extra_text"
                    // key.
                    putString("extra_text", currentText)
                }

            return ModifyTextDialog().apply { setArguments(arguments) }
        }
    }

    //Member variables

    lateinit var editText: EditText //Initialized in onCreateDialog()

    /**
     * Called when the dialog was canceled, passing the text within editText. Cancellation occurs if user clicks on
     * menu item that allows them to modify text, then clicks elsewhere on screen.
     * @param dialog the dialog that was canceled will be passed into the method.
     */
    override fun onCancel(dialog: DialogInterface) {
        //Get the parent fragment (DrawingFragment) viewModel
        val viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)
        // Cancelling still commits the edited text, so tapping outside the dialog behaves like
        // pressing OK. This relies on onCreateDialog having run first, because editText is
        // lateinit.
        viewModel.textEntered(editText.text.toString())
    }

    /**
     * Initializes editText and views.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        //Get reference to XML layout components, and create dialog within onCreateDialog method now
        editText = EditText(requireContext())
            .apply {
                //Set character limit of editText to 200 via input filter
                filters = arrayOf(InputFilter.LengthFilter(200))
            }

        // The view model is scoped to the parent fragment, so this dialog must be shown as a child
        // of that fragment. Otherwise requireParentFragment throws.
        val viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)

        val builder = AlertDialog.Builder(requireContext())
            .setView(editText)
            .setPositiveButton(R.string.ok) { dialogInterface: DialogInterface, i: Int ->
                //Call DrawingViewModel textEntered method to indicate text has been entered, passing entered text
                viewModel.textEntered(editText.text.toString())
            }

        // This is null if the dialog was not created through getInstance; setText then leaves the
        // field empty.
        val extraText = requireArguments().getString("extra_text") //Get arguments from creating fragment (ModifyTextDialog)
        editText.setText(extraText) //Set input to text to modify

        // There is no negative button, so the only ways out are OK or cancel, and both pass the
        // text to textEntered.
        return builder.create() //Builds and returns AlertDialog
    }

    /**
     * Displays keyboard after dialog resumes.
     */
    override fun onResume() {
        super.onResume()
        // Focus is requested on every resume, not only at creation, so the keyboard comes back
        // after the dialog returns from the background.
        editText.requestFocus()

        //Show keyboard after editText requests focus
        editText.showKeyboard()
    }
}
