/*
 * A vertical LinearLayout that works as a checkable option: it inflates its own icon-and-label
 * layout, keeps a checked flag and exposes it as the state_checked drawable state so the toggle
 * background can show it. A tap goes through performClick, which flips the flag first and then
 * lets the click listener report the new state to the registered SelectButtonClickListener.
 */
package com.dalledor.apps.iform.core.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalledor.apps.iform.core.R

/**
 * This component defines a custom checkable button representing a selectable option
 */

class SelectButton : LinearLayout, Checkable {

    /**
     * Only state_checked is merged in onCreateDrawableState, which reserves one extra slot for it.
     */
    private val CHECKED_STATE = intArrayOf(android.R.attr.state_checked)
    private var selected: Boolean = false
    private val optionIcon : ImageView
    private val optionLabel: TextView
    /**
     * Set by callers; reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var keyValue: String

    interface SelectButtonClickListener {
        fun onSelectButtonClick(button: SelectButton, checked: Boolean)
    }

    private var clickListener: SelectButtonClickListener? = null

    fun setButtonListener(listener: SelectButtonClickListener?) {
        clickListener = listener
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context,attrs,defStyleAttr, 0 )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        orientation = VERTICAL
        background = resources.getDrawable(R.drawable.btn_toggle_bg,null)
        // With attachToRoot true, inflate returns this button itself, so the click listener below
        // is set on the whole button.
        val view = LayoutInflater.from(context).inflate(R.layout.select_button,this,true)
        // Runs from super.performClick after toggle, so isChecked already holds the new value when
        // the listener is told.
        view.setOnClickListener {
            clickListener?.onSelectButtonClick(this,this.isChecked)
        }
        optionIcon = view.findViewById(R.id.iv_option_icon)
        optionLabel = view.findViewById(R.id.tv_option_label)
    }

    override fun isChecked(): Boolean {
        return selected
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is requested so mergeDrawableStates has room for state_checked.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE)
        }
        return drawableState
    }

    override fun performClick(): Boolean {
        toggle()
        return super.performClick()
    }

    /**
     * Doesn't notify the click listener; refreshDrawableState re-runs onCreateDrawableState so the
     * background redraws for the new state.
     */
    override fun setChecked(checked: Boolean) {
        selected = checked
        refreshDrawableState()
    }

    override fun toggle() {
        setChecked(!selected)
    }

    fun clearIcon(){
        // GONE rather than INVISIBLE so the icon takes no space and the label moves up.
        optionIcon.visibility =  View.GONE
        optionIcon.setImageDrawable(null)
    }

    fun setIcon(drawable: Drawable){
        optionIcon.visibility = View.VISIBLE
        optionIcon.setImageDrawable(drawable)
    }

    fun setLabel(value: String){
        optionLabel.text = value
        // Every call resets size to 14 sp and colour to black, overriding any earlier styling done
        // through getLabel.
        optionLabel.textSize = 14f
        optionLabel.setTextColor(Color.rgb(0,0,0))
    }

    /**
     * Hands out the TextView itself so callers can style it directly.
     */
    fun getLabel() : TextView{
       return optionLabel
    }
}
