/*
 * A slider in percent for opacity, seeded from the pencil's current alpha.
 */
package com.evnevia.iform.apps.elements.drawing.floatingmenu

import android.content.Context
import android.util.AttributeSet
import com.evnevia.iform.apps.elements.R
import kotlin.math.roundToInt

class OpacitySlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, initialValue: Int = 99) : Slider(context, attrs, initialValue) {

    override val unit: String
        get() {return "%"}

    override val message: String
        get() { return resources.getString(R.string.dialog_slider_opacity_message) }

    override val seekBarListener: SeekBarListener
        get() {return SeekBarListener(((getViewModel().drawingData.pencil.alpha/255.0) * 100).roundToInt(), 1)}

}
