/*
 * Forwards text attribute changes and text queries to whichever observer ObserverHelper reports as
 * active. With no active observer the setters do nothing and getText returns null.
 */
package com.evnevia.iform.apps.elements.drawing.objects

import com.evnevia.iform.apps.elements.drawing.ObserverHelper

class TextObserverHelper: ObserverHelper<DrawingText.TextAttributeObserver>() {
    fun textChanged(text: String) {
        getActiveObserver()?.textChanged(text)
    }

    fun colorChanged(textColor: Int) {
        getActiveObserver()?.colorChanged(textColor)
    }

    fun fontChanged(fontFamily: Int, fontStyle: Int, isEditMode: Boolean) {
        getActiveObserver()?.fontChanged(fontFamily, fontStyle, isEditMode)
    }

    fun sizeChanged(textSize: Float, lineHeight: Float, isEditMode: Boolean) {
        getActiveObserver()?.sizeChanged(textSize, lineHeight, isEditMode)
    }

    fun getText() : String? {
        return getActiveObserver()?.getText()
    }
}
