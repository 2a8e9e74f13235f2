/*
 * Keeps two stacks of drawing actions so edits can be undone and redone, and reports how the kept
 * actions were used to analytics. Each new action goes onto the undo stack and wipes the redo
 * stack. Undo calls the top action's undo and moves it to the redo stack, and redo moves it back.
 * logActions reads only the undo stack, so actions that were undone and not redone are not
 * counted.
 */
package com.evnevia.iform.apps.elements.drawing.undoredo

import com.evnevia.iform.apps.commonresources.Analytics
import com.evnevia.iform.apps.elements.drawing.DrawingViewModel
import com.evnevia.iform.apps.elements.drawing.objects.DrawingIcon
import com.evnevia.iform.apps.elements.drawing.objects.DrawingImageOverlay
import com.evnevia.iform.apps.elements.drawing.objects.DrawingShape
import com.evnevia.iform.apps.elements.drawing.objects.DrawingText

import java.util.Stack

class UndoRedoManager {

    private val undoActions: Stack<Action> = Stack()
    private val redoActions: Stack<Action> = Stack()

    /**
     * A fresh edit starts a new branch of history, so any pending redo chain is dropped and can no
     * longer be replayed.
     */
    fun saveActionForUndo(action: Action) {
        undoActions.push(action)
        if (redoActions.isNotEmpty()) {
            redoActions.clear()
        }
    }

    fun undo(): Boolean {
        if (undoActions.isNotEmpty()) {
            val action = undoActions.pop()
            action.undo()
            redoActions.push(action)
        }
        // Returns whether the undo stack is empty after the call, not whether an undo took place.
        // With one saved action the first call undoes it and returns true, and a second call
        // undoes nothing and still returns true.
        return undoActions.isEmpty()
    }

    fun redo(): Boolean {
        if (redoActions.isNotEmpty()) {
            val action = redoActions.pop()
            action.redo()
            undoActions.push(action)
        }
        // Returns whether the redo stack is empty after the call, in the same way as undo.
        return redoActions.isEmpty()
    }

    fun canUndo(): Boolean {
        return undoActions.isNotEmpty()
    }

    fun canRedo(): Boolean {
        return redoActions.isNotEmpty()
    }

    fun clearHistory() {
        // The range is fixed from the starting size, so every saved action is undone, newest
        // first, even though undo() shrinks the stack. Each undone action lands on the redo stack,
        // which is then emptied.
        for (i in 0 until undoActions.size) {
            undo()
        }
        redoActions.clear()
    }

    fun logActions(analytics: Analytics){
        var text = 0
        var pencil = 0
        var icon = 0
        var camera = 0
        var background = 0
        var shape = 0
        var eraser = 0
        var overlay = 0
        var library = 0

        // Only actions still on the undo stack are counted. Other action types match no branch and
        // are ignored.
        undoActions.forEach {
            when (it) {
                is PencilAction -> pencil += 1
                is EraserAction -> eraser += 1
                is BackgroundAction -> {
                    background += 1
                    // The URI type is matched by class equality. A background from a photo adds to
                    // camera, one from the gallery adds to library, and any other type adds to
                    // neither.
                    when (it.getUriType()) {
                        DrawingViewModel.UriData.UriDataPhoto::class.java -> camera += 1
                        DrawingViewModel.UriData.UriDataGallery::class.java -> library += 1
                    } }
                is AddObjectAction -> {
                    when (it.getObjectType()) {
                        DrawingText::class.java -> text += 1
                        DrawingIcon::class.java -> icon += 1
                        DrawingShape::class.java -> shape += 1
                        // Overlays also add to camera or library, so those two totals combine
                        // background sources and overlay sources.
                        DrawingImageOverlay::class.java -> {
                            overlay += 1
                            when (it.getUriType()) {
                                DrawingViewModel.UriData.UriDataPhoto::class.java -> camera += 1
                                DrawingViewModel.UriData.UriDataGallery::class.java -> library += 1
                            }
                        }
                    }
                }
            }
        }

        // Sends one event per counted action, each with value 1. For example, three text actions
        // produce three separate drawing_text_usage events.
        fun logCategory(category: String, count: Int) {
            repeat(count) {
                analytics.logEvent(category, mapOf("value" to 1))
            }
        }

        logCategory("drawing_text_usage", text)
        logCategory("drawing_pencil_usage", pencil)
        logCategory("drawing_icon_usage", icon)
        logCategory("drawing_camera_usage", camera)
        logCategory("drawing_library_usage", library)
        logCategory("drawing_shape_usage", shape)
        logCategory("drawing_eraser_usage", eraser)
        logCategory("drawing_overlay_usage", overlay)
        logCategory("drawing_background_usage", background)

        val params = mapOf(
            "drawing_text_usage" to text,
            "drawing_pencil_usage" to pencil,
            "drawing_icon_usage" to icon,
            "drawing_camera_usage" to camera,
            "drawing_library_usage" to library,
            "drawing_shape_usage" to shape,
            "drawing_eraser_usage" to eraser,
            "drawing_overlay_usage" to overlay,
            "drawing_background_usage" to background
        )
        // After the per-action events, a single summary event carries every count, including
        // counts of zero.
        analytics.logEvent("drawing_usage", params)
    }
}
