/*
 * Holds back dialogs requested while the observed lifecycle is not resumed, then shows them
 * through the callback on the next resume. The presenter must be added as an observer of that
 * lifecycle for the flag to change.
 */
package com.dalledor.apps.iform.core.dialogFragments

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class DialogPresenter(private val callback: ShowDialogCallback) : LifecycleObserver {

    private val pendingDialogs: MutableList<PendingDialogFragment> by lazy { arrayListOf<PendingDialogFragment>() }
    private val toRemove: MutableList<String> by lazy { arrayListOf<String>() }

    /**
     * Starts false, so any dialog requested before the first resume is queued.
     */
    var canShowDialogs: Boolean = false
        private set

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroyed() {
        // Queued dialogs are dropped without being shown.
        pendingDialogs.clear()
        toRemove.clear()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPaused() {
        canShowDialogs = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResumed() {
        canShowDialogs = true
        val dialogsIter = pendingDialogs.iterator()
        while (dialogsIter.hasNext()) {
            val dialog = dialogsIter.next()
            // remove() only affects dialogs still queued at resume; a dialog that was already
            // shown is not dismissed.
            if (dialog.tag in toRemove) {
                dialogsIter.remove()
            }
        }
        pendingDialogs.forEach { callback.showDialog(it.dialog, it.tag) }
        pendingDialogs.clear()
        // Removals are cleared so that each one applies to a single resume only.
        toRemove.clear()
    }

    fun present(dialog: DialogFragment, tag: String) {
        if (!canShowDialogs) {
            pendingDialogs.add(PendingDialogFragment(dialog, tag))
        } else {
            callback.showDialog(dialog, tag)
        }
    }

    fun remove(tag: String) {
        toRemove.add(tag)
    }
}
