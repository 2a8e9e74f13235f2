package com.evnevia.iform.apps.elements.drawing

// Action handed to observeInLifecycle; the collected values are ignored.
val observeInLifecycleBlock: suspend (Any?) -> Unit = { }
