/*
 * Stand-alone Android helpers: dimming image views and menu icons via alpha, tinting and copying
 * drawables, finding where a scaled image sits in its view, dp/px/sp conversion, showing the
 * keyboard and writing PNG files.
 */
package com.evnevia.iform.apps.elements.drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/**
 * Mutating the new copy keeps later tinting from reaching other drawables that share its constant
 * state; returns null when there is no constant state.
 */
fun Drawable.copy(): Drawable? {
    return constantState?.newDrawable()?.mutate()
}

fun ImageView.disable() {
    isEnabled = false
    // 63 of 255 is about quarter opacity.
    imageAlpha = 63
}

fun ImageView.enable() {
    isEnabled = true
    imageAlpha = 255
}

fun Drawable.setColorFilter(@ColorInt color: Int) {
    colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}

/**
 * Assumes the image is centered in the view and reads only the scale terms of the matrix. Example:
 * a 400x300 view with a 100x50 drawable at scale 2 gives (100, 100, 300, 200).
 */
fun ImageView.getDrawableRect(): RectF? {
    val drawable: Drawable = drawable ?: return null

    val values = FloatArray(9)
    imageMatrix.getValues(values)

    val scaleX = values[Matrix.MSCALE_X]
    val scaleY = values[Matrix.MSCALE_Y]

    val actualWidth = (drawable.intrinsicWidth * scaleX).roundToInt()
    val actualHeight = (drawable.intrinsicHeight * scaleY).roundToInt()

    val actualTop = (height - actualHeight) / 2
    val actualLeft = (width - actualWidth) / 2

    return RectF(
        actualLeft.toFloat(),
        actualTop.toFloat(),
        (actualLeft + actualWidth).toFloat(),
        (actualTop + actualHeight).toFloat()
    )
}

fun View.showKeyboard() {
    ViewCompat.getWindowInsetsController(this)?.show(WindowInsetsCompat.Type.ime())
}

fun MenuItem.enable() {
    isEnabled = true
    // An item without an icon throws here, because the platform-typed icon is asserted non-null.
    val icon: Drawable = this.icon
    icon.alpha = 255
}

fun MenuItem.disable() {
    isEnabled = false
    val icon: Drawable = this.icon
    icon.alpha = 63
}

fun dpToPx(dp: Int, context: Context): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
    )
}

@JvmName("intDpToPx")
fun Int.dpToPx(context: Context): Float = dpToPx(this, context)

fun pxToSp(px: Float, context: Context): Float {
    return px / context.resources.displayMetrics.scaledDensity
}

@JvmName("floatPxToSp")
fun Float.pxToSp(context: Context): Float = pxToSp(this, context)

/**
 * The quality 100 is ignored for lossless PNG, and use closes the stream even if compress throws.
 */
fun Bitmap.toFile(file: File) {
    FileOutputStream(file).use { out ->
        this.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
}
