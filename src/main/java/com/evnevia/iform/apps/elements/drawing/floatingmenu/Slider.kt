/*
 * Abstract seek bar whose subclasses supply the listener, unit and label. It copies the listener's
 * value into the shared drawing data and paints that value as a caption. setViewModel must run
 * before the first draw, because it sets the lateinit view model and listener that onDraw reads.
 * On each draw, the drawing state and the concrete subclass together choose which drawing-data
 * field takes the value.
 */
package com.evnevia.iform.apps.elements.drawing.floatingmenu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSeekBar

import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.DrawingFragment
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel

abstract class Slider(context: Context, attrs: AttributeSet?, max: Int) : AppCompatSeekBar(context, attrs) {

    /**
     * Caption paint: white text sized from a dimension resource and centred by hand in onDraw.
     */
    private val paint = Paint().apply {
        color = Color.WHITE
        textSize = resources.getDimension(R.dimen.attribute_dialog_text_size)
    }

    private lateinit var viewModel: DrawingViewModel
    /**
     * Captured once in setViewModel, so it holds the value the slider started with.
     */
    var initialProgress = 0
        private set
    val actualProgress
        get() = listener.actualProgress

    private lateinit var listener: SeekBarListener

    init {
        this.max = max
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Each draw writes the current value back, so the drawing data follows the slider while it
        // is dragged; states or slider types not listed leave the data untouched.
        when (viewModel.drawingState.value) {
            DrawingFragment.STATE.PENCIL -> {
                // Opacity is a percentage scaled to 0–255 with integer division, so 50 becomes
                // 50*255/100 = 127.
                when (this) {
                    is LineWeightSlider -> viewModel.drawingData.pencil.strokeWidth = listener.actualProgress
                    is OpacitySlider -> viewModel.drawingData.pencil.alpha = listener.actualProgress * 255 / 100
                }
            }
            DrawingFragment.STATE.ERASER -> {
                when (this) {
                    is LineWeightSlider -> viewModel.drawingData.eraser.strokeWidth = listener.actualProgress
                }
            }
            DrawingFragment.STATE.TEXT -> {
                // Text and shape modes also notify their observer helpers, not just the stored
                // data.
                when (this) {
                    is FontSizeSlider -> {
                        viewModel.drawingData.textData.textSize = listener.actualProgress.toFloat()
                        viewModel.textObserverHelper.sizeChanged(0f, listener.actualProgress.toFloat(), false)
                    }
                }
            }
            DrawingFragment.STATE.SHAPES -> {
                when (this) {
                    is LineWeightSlider -> {
                        viewModel.drawingData.shape.strokeWidth = listener.actualProgress
                        viewModel.shapeObserverHelper.lineWeightChanged(0f, listener.actualProgress.toFloat(), false)
                    }
                }
            }
            else -> {}
        }

        // x centres the caption by taking half its measured width from the view's midpoint; y is
        // descent minus ascent, so the baseline sits one text height below the top.
        canvas?.drawText("$message: ${listener.actualProgress} $unit",
                        width/2.0f - paint.measureText("$message: ${listener.actualProgress} $unit")/2, paint.fontMetrics.descent - paint.fontMetrics.ascent, paint)
    }

    /**
     * Order matters: the listener is assigned before actualProgress is read and before it is
     * attached.
     */
    fun setViewModel(drawingViewModel: DrawingViewModel) {
        this.viewModel = drawingViewModel
        listener = seekBarListener
        listener.actualProgress
        initialProgress = actualProgress
        setOnSeekBarChangeListener(listener)
        // The bar's position is the actual value minus the listener's correction, so an actual
        // value of 12 with a correction of 1 puts the thumb at 11.
        progress = listener.actualProgress - listener.correction
    }

    protected fun getViewModel(): DrawingViewModel {
        return viewModel
    }

    abstract val unit: String
    abstract val message: String
    abstract val seekBarListener: SeekBarListener
}
