/*
 * Holds pencil settings: stroke width (default 10) and alpha (default 255, fully opaque).
 */
package com.evnevia.iform.apps.elements.drawing

class PencilData(var strokeWidth: Int = 10, var alpha: Int = 255) {

}
