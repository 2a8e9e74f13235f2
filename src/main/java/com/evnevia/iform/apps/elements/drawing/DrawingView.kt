/*
 * Freehand drawing surface that paints pencil and eraser strokes onto a backing bitmap. It keeps
 * the finished strokes in a list with a pointer for undo and redo, and tracks a bounding box of
 * every touched point. onTouchEvent builds the live path. On finger lift the stroke is burned into
 * the bitmap, copied and passed to savePath, which registers an undo action with the view model.
 * decreasePointer and increasePointer move the pointer, and redrawPaths rebuilds the bitmap from
 * the strokes up to it. setViewModel must run before the first touch or draw, and onSizeChanged
 * must create the bitmap before clear or onDraw use it.
 */
package com.evnevia.iform.apps.elements.drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.evnevia.iform.apps.elements.drawing.undoredo.EraserAction
import com.evnevia.iform.apps.elements.drawing.undoredo.PencilAction
import kotlin.math.max
import kotlin.math.min

class DrawingView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Supplies the current tool state and stroke settings; the lazy paints and every touch or draw
     * read it, so it must be set first.
     */
    private lateinit var viewModel: DrawingViewModel
    private lateinit var canvas: Canvas
    private val path: Path by lazy {
        Path()
    }

    /**
     * Built on first use from the view model; onTouchEvent overwrites its color, width and alpha
     * on every event anyway.
     */
    private val paint: Paint by lazy{
        Paint().apply {
            color = viewModel.drawingData.color
            isDither = true
            isAntiAlias = true
            strokeWidth = viewModel.drawingData.pencil.strokeWidth.toFloat()
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            alpha = viewModel.drawingData.pencil.alpha
        }
    }

    /**
     * DST_OUT removes destination pixels wherever the stroke covers, so the bitmap becomes
     * transparent there; the white color only contributes its alpha.
     */
    private val eraserPaint: Paint by lazy {
        Paint().apply{
            isAntiAlias = true
            isDither = true
            color = Color.WHITE
            strokeWidth = viewModel.drawingData.eraser.strokeWidth.toFloat()
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        }
    }

    private val canvasPaint: Paint by lazy {
        Paint(Paint.DITHER_FLAG)
    }

    /**
     * Committed strokes in order; entries after pathsPointer are undone strokes kept for redo.
     */
    private val paths: MutableList<DrawingPath> by lazy {
        mutableListOf()
    }

    /**
     * Index of the last visible stroke, -1 when none; with three strokes and two undos it is 0.
     */
    private var pathsPointer: Int = -1

    /**
     * The bounding box accumulates over every stroke, including undone ones, and nothing here
     * resets it.
     */
    private var maxX: Float = Float.MIN_VALUE
    private var minX: Float = Float.MAX_VALUE

    private var maxY: Float = Float.MIN_VALUE
    private var minY: Float = Float.MAX_VALUE

    lateinit var bitmap: Bitmap
        private set

    fun setViewModel(drawingViewModel: DrawingViewModel){
        viewModel = drawingViewModel
    }

    /**
     * Widens the box by half the stroke width so round caps fit: a pencil width of 10 at x = 50
     * pulls minX to 45 and maxX to 55. Other states add nothing.
     */
    private fun determineMinMax(event: MotionEvent) {
        var delta = when(viewModel.drawingState.value){
            DrawingFragment.STATE.PENCIL -> paint.strokeWidth / 2
            DrawingFragment.STATE.ERASER -> eraserPaint.strokeWidth / 2
            else -> 0f
        }

        minX = min(event.x - delta, minX)
        maxX = max(event.x + delta, maxX)

        minY = min(event.y - delta, minY)
        maxY = max(event.y + delta, maxY)
    }

    /**
     * Clears the bitmap, then replays strokes 0..pathsPointer; at -1 the loop is empty and the
     * view ends blank.
     */
    private fun redrawPaths(){
        clear()
        for (i in 0..pathsPointer){
            canvas.drawPath(paths[i].path, paths[i].paint)
        }
        invalidate()
    }

    /**
     * The undo action is saved before the list changes. With five strokes and pointer 2, entries 3
     * and 4 are dropped, the new stroke becomes index 3 and the pointer becomes 3.
     */
    private fun savePath(path: DrawingPath){
        if (viewModel.drawingState.value == DrawingFragment.STATE.PENCIL){
            viewModel.saveAction(PencilAction(this))
        } else if (viewModel.drawingState.value == DrawingFragment.STATE.ERASER){
            viewModel.saveAction(EraserAction(this))
        }

        if (paths.isNotEmpty()){
            if (paths.size - 1 > pathsPointer)
                paths.subList(pathsPointer+1, paths.size).clear()
        }
        paths.add(path)
        pathsPointer++
        this.path.reset()
        this.path.rewind()
    }

    /**
     * Swaps in a blank bitmap of the same size; the stroke list is untouched.
     */
    fun clear(){
        val newBitmap = Bitmap.createBitmap(bitmap.width,
            bitmap.height,
            Bitmap.Config.ARGB_8888)

        // The old bitmap is recycled before reassignment, and the canvas is rebuilt because the
        // previous one targeted the recycled bitmap.
        bitmap.recycle()
        bitmap = Bitmap.createBitmap(newBitmap)
        newBitmap.recycle()
        canvas = Canvas(bitmap)

        invalidate()
    }

    /**
     * Does no bounds check; callers must keep the pointer within -1..paths.size-1 or redrawPaths
     * indexes past the list.
     */
    fun decreasePointer(){
        pathsPointer--
        redrawPaths()
    }

    fun increasePointer(){
        pathsPointer++
        redrawPaths()
    }

    /**
     * Returns top-left and bottom-right corners; before any touch they still hold their initial
     * extremes.
     */
    fun getMinMaxPoints(): Pair<PointF, PointF> {
        return Pair(PointF(minX, minY), PointF(maxX, maxY))
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawBitmap(bitmap, 0f, 0f, canvasPaint)
        // The pencil stroke stays only on the screen canvas, above the bitmap, until the finger
        // lifts.
        if (viewModel.drawingState.value == DrawingFragment.STATE.PENCIL){
            canvas?.drawPath(path, paint)
        } else if (viewModel.drawingState.value == DrawingFragment.STATE.ERASER){
            // The eraser clears pixels directly on the backing bitmap
            this.canvas.drawPath(path, eraserPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The backing bitmap is recreated at the new size, and the visible strokes are replayed
        // onto it.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Rebuilt so that later drawing targets the new bitmap rather than the old one.
        canvas = Canvas(bitmap)
        for (i in 0..pathsPointer){
            canvas.drawPath(paths[i].path, paths[i].paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Copied on every event so setting changes in the view model apply from the next touch.
        paint.color = viewModel.drawingData.color
        paint.strokeWidth = viewModel.drawingData.pencil.strokeWidth.toFloat()
        paint.alpha = viewModel.drawingData.pencil.alpha
        eraserPaint.strokeWidth = viewModel.drawingData.eraser.strokeWidth.toFloat()
        // Returning true on ACTION_DOWN claims the gesture so that MOVE and UP follow.
        return when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                determineMinMax(event)
                path.moveTo(event.x, event.y)
                invalidate()
                true
            }

            MotionEvent.ACTION_MOVE -> {
                determineMinMax(event)
                event.rawX
                path.lineTo(event.x, event.y)
                invalidate()
                true
            }

            MotionEvent.ACTION_UP -> {
                determineMinMax(event)
                path.lineTo(event.x, event.y)

                // Path and Paint are copied so resetting the live path or changing settings leaves
                // the saved stroke intact.
                val drawingPath = when(viewModel.drawingState.value){
                    DrawingFragment.STATE.PENCIL -> {
                        canvas.drawPath(path, paint)
                        DrawingPath(Path(path), Paint(paint))
                    }
                    DrawingFragment.STATE.ERASER -> {
                        canvas.drawPath(path, eraserPaint)
                        DrawingPath(Path(path), Paint(eraserPaint))
                    }
                    else -> {
                        // Any state other than pencil or eraser fails at finger lift.
                        throw IllegalStateException("Cannot use DrawingView in state ${viewModel.drawingState}")
                    }
                }

                // savePath also resets the live path, so the next ACTION_DOWN starts a new stroke.
                savePath(drawingPath)
                invalidate()

                true
            }

            else -> {
                // Other actions, such as cancel, still widen the box but are not consumed.
                event?.let { determineMinMax(it) }
                false
            }
        }
    }
}
