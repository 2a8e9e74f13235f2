/*
 * Composes the drawing layers onto one white ARGB_8888 sheet and writes it as a PNG, cropped to
 * the content bounds. Each view in parents is painted in sequence order, so later views cover
 * earlier ones. Image views are drawn as their drawable bitmap at its on-screen rect. A
 * DrawingObjectLayout draws itself onto the shared canvas, and a DrawingView is drawn as its whole
 * bitmap at the origin. Every branch widens one running bounding box, and that box decides the
 * crop.
 */
package com.evnevia.iform.apps.elements.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.view.View
import com.evnevia.iform.apps.elements.drawing.objects.layouts.DrawingObjectLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

@Suppress("BlockingMethodInNonBlockingContext")
class SaveHelper(width: Int, height: Int, private val parents: Sequence<View>) {
    /**
     * All drawing steps share this sheet bitmap. It is recycled at the end of save(file), so each
     * helper can save only once.
     */
    val bitmap : Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)
    /**
     * Dither-only paint, built on the first bitmap draw.
     */
    private val canvasPaint by lazy {
        Paint(Paint.DITHER_FLAG)
    }

    init {
        canvas.drawColor(Color.WHITE)
    }

    private fun save(bitmap: Bitmap) {
        saveBitmap(bitmap, 0f, 0f)
    }

    private fun saveBitmap(bitmap: Bitmap, left: Float, top: Float) {
        canvas.drawBitmap(bitmap, left, top, canvasPaint)
    }

    suspend fun save(file: File) {
        // Runs on Dispatchers.Default, so the views and bitmaps are read off the main thread.
        withContext(Dispatchers.Default) {
            var minPointX = Float.MAX_VALUE
            var minPointY = Float.MAX_VALUE
            var maxPointX = Float.MIN_VALUE
            var maxPointY = Float.MIN_VALUE

            parents.forEach {
                when(it) {
                    is ImageView -> {
                        val rect = it.getDrawableRect()
                        if (it.drawable == null || rect == null)
                            return@forEach
                        // The cast assumes a BitmapDrawable; any other drawable type throws
                        // ClassCastException.
                        val bitmap = (it.drawable as BitmapDrawable).bitmap
                        saveBitmap(bitmap, rect.left, rect.top)
                        maxPointX = max(rect.right, maxPointX)
                        minPointX = min(rect.left, minPointX)
                        maxPointY = max(rect.bottom, maxPointY)
                        minPointY = min(rect.top, minPointY)
                    }
                    is DrawingObjectLayout -> {
                        val minMaxPoints = it.save(canvas)
                        maxPointX = max(minMaxPoints.second.x, maxPointX)
                        minPointX = min(minMaxPoints.first.x, minPointX)
                        maxPointY = max(minMaxPoints.second.y, maxPointY)
                        minPointY = min(minMaxPoints.first.y, minPointY)
                    }
                    is DrawingView -> {
                        // The DrawingView bitmap is drawn at (0, 0), while its content bounds come
                        // separately from getMinMaxPoints.
                        save(it.bitmap)
                        val minMaxPoints = it.getMinMaxPoints()
                        maxPointX = max(minMaxPoints.second.x, maxPointX)
                        minPointX = min(minMaxPoints.first.x, minPointX)
                        maxPointY = max(minMaxPoints.second.y, maxPointY)
                        minPointY = min(minMaxPoints.first.y, minPointY)
                    }
                }
            }
            // Crops to the union of all content bounds, clamped at the top-left edge. With no
            // content (e.g. after clearing a drawing without background) the whole sheet is kept.
            if (minPointX > maxPointX || minPointY > maxPointY) {
                minPointX = 0f
                minPointY = 0f
                maxPointX = bitmap.width.toFloat()
                maxPointY = bitmap.height.toFloat()
            }
            // Example: bounds x 10.4..200.6 on a 300-wide sheet give left 10 and width min(290,
            // ceil(190.2)) = 191. The min keeps the crop inside the bitmap.
            val left = max(0, floor(minPointX).toInt())
            val top = max(0, floor(minPointY).toInt())
            bitmap.let {
                val resultBitmap = Bitmap.createBitmap(it, left, top, min(it.width - left, ceil(maxPointX - max(0f, minPointX)).toInt()), min(it.height - top, ceil(maxPointY - max(0f, minPointY)).toInt()))
                resultBitmap.toFile(file)
                it.recycle()
                resultBitmap.recycle()
            }
        }
    }
}
