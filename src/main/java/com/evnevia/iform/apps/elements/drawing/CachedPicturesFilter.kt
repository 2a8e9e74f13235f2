/*
 * Filename filter that accepts only entries whose name starts with the "drawing-" prefix.
 */
package com.evnevia.iform.apps.elements.drawing

import java.io.File
import java.io.FilenameFilter

internal object CachedPicturesFilter : FilenameFilter {
    override fun accept(dir: File?, name: String?) = name!!.startsWith("drawing-")
}
