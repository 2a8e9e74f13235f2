/*
 * Mutable holder of shape settings: stroke width, drawable, shape type and fill type.
 */
package com.evnevia.iform.apps.elements.drawing

import android.graphics.Paint
import android.graphics.drawable.Drawable

class ShapeData(
		var strokeWidth: Int = 10,
		style: Paint.Style = Paint.Style.FILL
) {
	var s: Drawable? = null
	var shapeType: Int = 3
	var fillType: Int = 10

	fun setShape(s: String) {
	}
}
