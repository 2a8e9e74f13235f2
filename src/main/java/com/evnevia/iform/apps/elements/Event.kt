package com.evnevia.iform.apps.elements

/**
 * Wraps a value posted through LiveData so that it is handled once, even when observers are
 * attached again.
 */
open class Event<out T>(private val content: T) {
    private var handled = false

    /** Returns the content the first time, null afterwards. */
    fun getContentIfNotHandled(): T? {
        if (handled) {
            return null
        }
        handled = true
        return content
    }
}
