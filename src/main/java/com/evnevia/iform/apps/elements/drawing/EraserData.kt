/*
 * Holds the eraser stroke width, 10 by default.
 */
package com.evnevia.iform.apps.elements.drawing

class EraserData(
        var strokeWidth: Int = 10
)
