/*
 * Pairs a graphics Path with the Paint used to draw it, with equality and hashing over both fields
 * and a short text description of the path and paint.
 */
package com.evnevia.iform.apps.elements.drawing

import android.graphics.Paint
import android.graphics.Path

class DrawingPath(
    val path: Path,
    val paint: Paint
) {

    override fun toString() =
        "path is empty: ${path.isEmpty}...paint attrs: ${paint.strokeWidth}, ${paint.color}, ${paint.alpha}"

    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else if (other !is DrawingPath) false
        else path == other.path && paint == other.paint
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        // Combining both hashes with the 31 multiplier keeps hashCode consistent with equals,
        // which compares the same two fields.
        result = 31 * result + paint.hashCode()
        return result
    }
}
