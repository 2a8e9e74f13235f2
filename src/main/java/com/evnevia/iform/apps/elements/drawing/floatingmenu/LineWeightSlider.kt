/*
 * A slider in points for the stroke width of whichever tool is active: pencil, eraser or shapes.
 * It reads the width from the drawing view model each time its listener is requested.
 */
package com.evnevia.iform.apps.elements.drawing.floatingmenu

import android.content.Context
import android.util.AttributeSet
import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.DrawingFragment

class LineWeightSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, initialValue: Int = 99) : Slider(context, attrs, initialValue)  {

    override val unit: String
        get() {return "pt"}

    override val message: String
        get() { return resources.getString(R.string.dialog_slider_size_message) }

    override val seekBarListener: SeekBarListener
        get() {
            // The state is read each time the getter runs. Any other state, and a null state,
            // throws, so this getter may only be used while one of these three tools is active.
            return when(getViewModel().drawingState.value) {
                DrawingFragment.STATE.PENCIL -> SeekBarListener(getViewModel().drawingData.pencil.strokeWidth, 1)
                DrawingFragment.STATE.ERASER -> SeekBarListener(getViewModel().drawingData.eraser.strokeWidth, 1)
                DrawingFragment.STATE.SHAPES -> SeekBarListener(getViewModel().drawingData.shape.strokeWidth, 1)
                else -> throw IllegalArgumentException("${getViewModel().drawingState.value} has no line weight attribute")
            }
        }

}
