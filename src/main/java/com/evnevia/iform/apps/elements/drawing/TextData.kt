/*
 * Holds mutable text styling: a size defaulting to 20 and a font resource defaulting to
 * opensansregular.
 */
package com.evnevia.iform.apps.elements.drawing

import com.evnevia.iform.apps.elements.R

class TextData(
    var textSize: Float = 20f,
    var font: Int = R.font.opensansregular
)
