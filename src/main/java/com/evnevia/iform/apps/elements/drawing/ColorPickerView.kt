/*
 * Draws an HSV colour wheel and maps a tap back to the colour under it. onSizeChanged computes the
 * radius and shader that onDraw and colorAt both use, so the drawing and the hit test share one
 * geometry. On release, the tapped colour goes to the view model first and then to the listener
 * together with its hex code.
 */
package com.evnevia.iform.apps.elements.drawing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/**
 * Colour wheel of the palette dialog: the angle picks the hue and the distance from the centre the
 * saturation. A tap applies the colour to the drawing through the view model, then tells the
 * listener.
 */
class ColorPickerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var viewModel: DrawingViewModel? = null
    private var listener: ((color: Int, colorHex: String) -> Unit)? = null
    private val wheelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var radius = 0f

    fun setViewModel(viewModel: DrawingViewModel) {
        this.viewModel = viewModel
    }

    fun setColorListener(listener: (color: Int, colorHex: String) -> Unit) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        radius = min(w, h) / 2f
        // Seven hues at 0, 60 … 360 degrees; the last one repeats red, so the sweep closes without
        // a seam.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        val sweep = SweepGradient(w / 2f, h / 2f, hues, null)
        // White at the centre fading to transparent at the rim lowers the saturation towards the
        // centre. coerceAtLeast avoids a zero radius, which RadialGradient rejects.
        val fade = RadialGradient(w / 2f, h / 2f, radius.coerceAtLeast(1f), Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        wheelPaint.shader = ComposeShader(sweep, fade, PorterDuff.Mode.SRC_OVER)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(width / 2f, height / 2f, radius, wheelPaint)
    }

    /** The colour shown at a point of the wheel, or null outside it. */
    private fun colorAt(x: Float, y: Float): Int? {
        val dx = x - width / 2f
        val dy = y - height / 2f
        val distance = hypot(dx, dy)
        if (radius <= 0f || distance > radius) {
            return null
        }
        // atan2 returns -180 to 180 degrees; adding 360 and taking the remainder maps this to 0 to
        // 360, so -90 becomes 270. This matches the sweep, which also starts on the positive x
        // axis.
        val hue = (Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() + 360f) % 360f
        // Saturation is the fraction of the radius, so a point 50 px out on a 100 px radius gives
        // 0.5; brightness is always full.
        return Color.HSVToColor(floatArrayOf(hue, distance / radius, 1f))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            // A release outside the wheel is still consumed but picks no colour.
            val color = colorAt(event.x, event.y) ?: return true
            viewModel?.colorPicked(color)
            // The mask drops the alpha byte so the hex code has six digits; opaque red gives
            // #FF0000.
            listener?.invoke(color, String.format("#%06X", 0xFFFFFF and color))
        }
        // Returning true for every action, ACTION_DOWN included, is what makes the view receive
        // the later ACTION_UP.
        return true
    }
}
