/*
 * Filename filter that accepts only entries whose name exactly equals the target file's name; the
 * directory argument is ignored.
 */
package com.evnevia.iform.apps.elements.drawing

import java.io.File
import java.io.FilenameFilter

internal class SameNameFilter(
    private val target: File
) : FilenameFilter {

    override fun accept(dir: File?, name: String?) = target.name == name
}
