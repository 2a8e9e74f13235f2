/*
 * A slider in points for text size, with a default initial value of 72 and the opacity/size
 * message string for its dialog.
 */
package com.evnevia.iform.apps.elements.drawing.floatingmenu

import android.content.Context
import android.util.AttributeSet
import com.evnevia.iform.apps.elements.R

class FontSizeSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, initialValue: Int = 72) : Slider(context, attrs, initialValue) {

    override val unit: String
        get() { return "pt" }

    override val message: String
        get() { return resources.getString(R.string.dialog_slider_size_message) }

    /**
     * The listener starts from the view model's current text size truncated to an Int, so 12.9
     * gives 12. Its second argument is 8.
     */
    override val seekBarListener: SeekBarListener
        get() { return SeekBarListener(getViewModel().drawingData.textData.textSize.toInt(), 8) }

}
