/*
 * Lets the user pick the text font from a spinner and applies each pick to the shared
 * DrawingViewModel at once. The font in use when the dialog opens is kept in startingFont. Every
 * spinner selection writes the new font id into textData and reports it to textObserverHelper with
 * that starting font. Cancelling reports the starting and current fonts again, with the flag set
 * to true. getFontPosition here and FontTypeAdapter.getFontId convert between font ids and spinner
 * positions.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.dpToPx

class FontDialog: AttributeDialog() {

    private var startingFont = -1
    private lateinit var spinner: Spinner
    private lateinit var adapter: FontTypeAdapter

    /**
     * This is the inverse of FontTypeAdapter.getFontId, which maps positions 0 to 5 to the same
     * six ids. Any other id throws, so the current text font must be one of these six before the
     * dialog opens.
     */
    private fun getFontPosition (id: Int): Int = when (id) {
        R.font.opensansregular ->           0
        R.font.robotoregular ->             1
        R.font.montserratregular ->         2
        R.font.antonregular ->              3
        R.font.pacificoregular ->           4
        R.font.josefinslabregular ->        5
        else -> throw IndexOutOfBoundsException()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)

        viewModel.textObserverHelper.fontChanged(startingFont, adapter.getFontId(spinner.selectedItemPosition), true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 4 = font attribute
        type = 4

        val layout = layoutInflater.inflate(R.layout.dialog_attribute, null) as LinearLayout
        val viewModel = ViewModelProvider(requireParentFragment()).get(DrawingViewModel::class.java)

        // This is captured before the spinner listener runs, because onItemSelected overwrites
        // textData.font.
        startingFont = viewModel.drawingData.textData.font

        val tv = TextView(requireContext())
        tv.text = getString(R.string.dialog_font_type)
        tv.setTextColor(Color.WHITE)
        tv.textSize = 20f

        val lp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        lp.gravity = Gravity.CENTER
        // The top margin equals one line of the label's text height; for example, an ascent of -20
        // and a descent of 6 give 26 px.
        lp.topMargin = (tv.paint.fontMetrics.descent - tv.paint.fontMetrics.ascent).toInt()
        tv.layoutParams = lp

        layout.addView(tv)

        spinner = Spinner(requireContext())

        val data = resources.getStringArray(R.array.font_names)
        adapter = FontTypeAdapter(requireContext(), data)

        spinner.adapter = adapter
        // Copies the label's centred wrap-content params, then overrides the height and top
        // margin.
        val spinnerLayoutParams = LinearLayout.LayoutParams(lp)

        spinnerLayoutParams.height = 50.dpToPx(requireContext()).toInt()
        spinnerLayoutParams.topMargin = 20.dpToPx(requireContext()).toInt()
        spinner.layoutParams = spinnerLayoutParams

        spinner.background.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)

        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                viewModel.drawingData.textData.font = adapter.getFontId(position)
                viewModel.textObserverHelper.fontChanged(startingFont, adapter.getFontId(position), false)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // The listener is installed first, so this initial selection can also call fontChanged
        // with the starting font.
        spinner.setSelection(getFontPosition(viewModel.drawingData.textData.font))

        layout.addView(spinner)

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(layout)

        return builder.create()
    }
}
