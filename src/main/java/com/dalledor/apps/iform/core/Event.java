package com.dalledor.apps.iform.core;

/**
 * Wraps a value posted through LiveData so that it is handled once, even when observers are
 * attached again. A Java getter, so Kotlin reads it both as contentIfNotHandled and as
 * getContentIfNotHandled().
 */
public class Event<T> {
    private final T content;
    private boolean handled = false;

    public Event(T content) {
        this.content = content;
    }

    /** Returns the content the first time, null afterwards. */
    public T getContentIfNotHandled() {
        if (handled) {
            return null;
        }
        handled = true;
        return content;
    }
}
