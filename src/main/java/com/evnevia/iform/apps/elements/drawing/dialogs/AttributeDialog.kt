/*
 * Base for attribute dialogs that share a transparent, undimmed window and report their type to
 * the parent fragment's DrawingViewModel when cancelled.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs

import android.content.DialogInterface
import android.view.WindowManager

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.evnevia.iform.apps.elements.drawing.DrawingViewModel

abstract class AttributeDialog : DialogFragment() {
    /**
     * Stays -1 unless a subclass assigns it, and that value is what attributeDialogClosed
     * receives.
     */
    protected var type: Int = -1

    /**
     * Runs on back press or an outside touch, not on a plain dismiss(), so only cancellation is
     * reported here.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        val viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)
        viewModel.attributeDialogClosed(type)
    }

    override fun onResume() {
        super.onResume()

        val window = dialog?.window
        val params = window?.attributes

        // Removes dimming (DimBehind)
        params?.dimAmount = 0f
        params?.flags = (params?.flags ?: 0) or WindowManager.LayoutParams.FLAG_DIM_BEHIND

        // Assigning the attributes back is what makes the window apply the edited values.
        window?.attributes = params

        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
