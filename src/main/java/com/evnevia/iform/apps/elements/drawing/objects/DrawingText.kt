/*
 * Shows a text box as a drawing object: it wraps a TextView in the DrawingObject frame and takes
 * its starting color, size and font from the view model's drawingData. While the box is selected,
 * the view model's textObserverHelper points at its TextAttributeObserver. That observer applies
 * each change to the TextView and records undo steps through viewModel.saveAction, passing the
 * TextModifications handlers into the actions. showBorder registers the observer and copies this
 * box's attributes into the view model, and hideBorder unregisters it. Only the secondary
 * constructor sets viewModel, keyboardIcon and textView, so instances must be built with it.
 */
package com.evnevia.iform.apps.elements.drawing.objects

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import com.evnevia.iform.apps.elements.R
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.dpToPx
import com.evnevia.iform.apps.elements.drawing.pxToSp
import com.evnevia.iform.apps.elements.drawing.undoredo.ColorChangeAction
import com.evnevia.iform.apps.elements.drawing.undoredo.FontChangeAction
import com.evnevia.iform.apps.elements.drawing.undoredo.TextChangeAction
import com.evnevia.iform.apps.elements.drawing.undoredo.TextSizeChangeAction

class DrawingText(context: Context) : DrawingObject(context) {

    private lateinit var keyboardIcon: ImageView
    private val observer = TextAttributeObserver()

    lateinit var textView: TextView
    private lateinit var viewModel: DrawingViewModel
    /**
     * Font resource id last applied to textView, kept here because the TextView itself only holds
     * a Typeface; showBorder copies it back into drawingData.
     */
    internal var fontId = R.font.opensansregular

    internal override fun getPrefix(): String {
        return "text"
    }

    constructor(
        context: Context,
        viewModel: DrawingViewModel,
        keyboardIcon: ImageView
    ) : this(context) {
        this.viewModel = viewModel
        this.keyboardIcon = keyboardIcon
        // The observer is registered as soon as the box is created, so attribute changes reach the
        // new box at once.
        viewModel.textObserverHelper.updateObserver(observer)


        // Fixed width of 200 dp while the height wraps the text; at a density of 2 this gives 400
        // px.
        val length = 200.dpToPx(context).toInt()

        setParams(length, ViewGroup.LayoutParams.WRAP_CONTENT)

        val textviewLayoutParams = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            this.gravity = Gravity.CENTER
        }

        val padding = 30.dpToPx(context).toInt()

        textView = TextView(context).apply {
            setTextColor(viewModel.drawingData.color)
            textSize = viewModel.drawingData.textData.textSize
            // Inside apply this assigns the outer DrawingText.fontId, since TextView has no such
            // property.
            fontId = viewModel.drawingData.textData.font
            this.typeface = ResourcesCompat.getFont(context, viewModel.drawingData.textData.font)
            setPadding(padding, padding, padding, padding)
            layoutParams = textviewLayoutParams
            setBackgroundColor(
                ResourcesCompat.getColor(
                    resources,
                    android.R.color.transparent,
                    null
                )
            )
        }
        addView(textView)
        // The buttons were added before textView, so they are raised again to draw above it.
        bringButtonsToFront()
        contentView = textView
    }

    private fun modifyKeyboardIconVisibility(on: Boolean) {
        keyboardIcon.visibility = if (on) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Measures the visible glyphs of one line and moves the box into layout coordinates;
     * getTextBounds gives a baseline-relative box with a negative top, so with baseline 40 and
     * bounds -30..8 the result spans 10..48. textView must already be laid out, and line must be
     * below its line count.
     */
    fun getTextBoundsAtLine(line: Int): Rect {
        Rect().run {
            val layout = textView.layout
            val start = layout.getLineStart(line)
            val end = layout.getLineVisibleEnd(line)
            val s = textView.text.subSequence(start, end).toString()
            textView.paint.getTextBounds(s, 0, s.length, this)
            val baseLine = layout.getLineBaseline(line)
            this.top += baseLine
            this.bottom += baseLine
            return this
        }
    }

    /**
     * The view model calls these methods through textObserverHelper; each private Observer applies
     * a value to textView, and the public methods decide whether an undo step is saved first.
     */
    inner class TextAttributeObserver {

        private val fontObserver = Observer<Int> { fontValue ->
            textView.typeface = ResourcesCompat.getFont(context, fontValue)
            fontId = fontValue
        }

        private val colorObserver = Observer<Int> { colorValue ->

            val oldColor = textView.currentTextColor
            if (colorValue == null || colorValue != oldColor) {

                // The old color is read before setTextColor below, so the action holds both the
                // new and the previous color.
                viewModel.saveAction(
                    ColorChangeAction(
                        modifications.color,
                        colorValue!!,
                        textView.currentTextColor
                    )
                )

            }
            // The color is applied even when nothing was recorded.
            textView.setTextColor(colorValue)
        }

        private val sizeObserver = Observer<Float> { sizeValue ->
            textView.textSize = sizeValue
        }

        private val textContentsObserver = object : Observer<CharSequence> {
            override fun onChanged(value: CharSequence?) {
                // Setting the same text again records nothing; beforeText is captured before the
                // assignment so the action holds both versions.
                if (value != textView.text) {
                    val beforeText = textView.text
                    textView.text = value
                    viewModel.saveAction(TextChangeAction(modifications.content, beforeText, value!!))
                }
            }

            fun getText(): String {
                return textView.text.toString()
            }

        }

        fun textChanged(text: String) {
            textContentsObserver.onChanged(text)
        }

        fun getText(): String {
            return textContentsObserver.getText()
        }

        fun colorChanged(color: Int) {
            colorObserver.onChanged(color)
        }

        /**
         * The size is always applied, but an undo step is saved only when postResize is true and
         * the size changed; (14f, 18f, true) saves 14→18, while (14f, 18f, false) and (18f, 18f,
         * true) only apply 18f.
         */
        fun sizeChanged(sizeBefore: Float, sizeAfter: Float, postResize: Boolean) {
            if (postResize && (sizeBefore != sizeAfter)) {
                viewModel.saveAction(TextSizeChangeAction(modifications.size, sizeBefore, sizeAfter))
            }
            sizeObserver.onChanged(sizeAfter)
        }

        /**
         * Uses the same rule as sizeChanged: a font step is saved only when postChange is true and
         * the id differs.
         */
        fun fontChanged(fontBefore: Int, fontAfter: Int, postChange: Boolean) {
            if (postChange && (fontBefore != fontAfter)) {
                viewModel.saveAction(FontChangeAction(modifications.font, fontBefore, fontAfter))
            }
            fontObserver.onChanged(fontAfter)
        }

    }

    /**
     * Handlers that set a value straight onto textView without calling saveAction, so using them
     * adds no new undo steps; color, size and font also update the view model's current values.
     */
    inner class TextModifications {

        val color = object : ObjectColor {
            override fun update(colorValue: Int) {
                textView.setTextColor(colorValue)
                viewModel.colorPicked(colorValue)
            }
        }

        val size = object : ObjectTextSize {
            override fun update(textSizeValue: Float) {
                textView.textSize = textSizeValue
                viewModel.drawingData.textData.textSize = textSizeValue
            }
        }

        val font = object : ObjectFontType {
            override fun update(fontTypeValue: Int) {
                textView.typeface = ResourcesCompat.getFont(context, fontTypeValue)
                viewModel.drawingData.textData.font = fontTypeValue
            }
        }

        val content = object : ObjectTextContent {
            override fun update(textValue: CharSequence) {
                textView.text = textValue
            }

        }

    }

    internal val modifications = TextModifications()

    override fun hideBorder() {
        // When deselected, the box drops focus, hides the keyboard icon and clears the observer,
        // so later attribute changes no longer reach it.
        textView.isFocusable = false
        modifyKeyboardIconVisibility(false)
        viewModel.textObserverHelper.updateObserver(null)
        super.hideBorder()
    }

    override fun showBorder() {
        modifyKeyboardIconVisibility(true)
        viewModel.textObserverHelper.updateObserver(observer)
        // This box's attributes are copied into the view model so that later edits start from
        // them.
        viewModel.colorPicked(textView.currentTextColor)
        viewModel.drawingData.textData.font = this.fontId
        // TextView.textSize reads in pixels while drawingData holds the value that is assigned
        // back in sp, so it is converted.
        viewModel.drawingData.textData.textSize = this.textView.textSize.pxToSp(context)
        super.showBorder()
    }

}
