/*
 * Spinner adapter that shows each font name drawn in its own font, looking up the font resource
 * for a row through getFontId.
 */
package com.evnevia.iform.apps.elements.drawing.dialogs

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.dpToPx

class FontTypeAdapter (context: Context, private val data: Array<String>): ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, data) {

    /**
     * Builds a fresh TextView on every call and ignores convertView. The collapsed spinner gets
     * white text, while drop-down rows keep the default colour and get 5 dp padding.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = TextView(context)
        view.typeface = ResourcesCompat.getFont(context, getFontId(position))
        view.text = data[position]
        view.textSize = 20f
        view.setTextColor(Color.WHITE)
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = TextView(context)
        view.typeface = ResourcesCompat.getFont(context, getFontId(position))
        view.text = data[position]
        view.textSize = 20f

        val padding = 5.dpToPx(context).toInt()
        view.setPadding(padding, padding, padding, padding)

        return view
    }

    /**
     * Valid only for positions 0 to 5, so a data array with more than six names would throw when
     * row 6 is drawn. The order must match getFontPosition in FontDialog.
     */
    fun getFontId (position: Int): Int = when (position) {
        0 ->                    R.font.opensansregular
        1 ->                    R.font.robotoregular
        2 ->                    R.font.montserratregular
        3 ->                    R.font.antonregular
        4 ->                    R.font.pacificoregular
        5 ->                    R.font.josefinslabregular
        else -> throw IndexOutOfBoundsException()
    }
}
