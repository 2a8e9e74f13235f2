/*
 * Holds two one-shot events for the extra-large image size: extraLargeSelected asks for the alert,
 * and acceptExtraLargeData carries the acceptance that sets the size.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dalledor.apps.iform.core.Event

class SettingsViewModel : ViewModel() {
    val extraLargeSelectionEvent: MutableLiveData<Event<Boolean>> by lazy {
        MutableLiveData<Event<Boolean>>()
    }

    val acceptExtraLargeEvent: MutableLiveData<Event<Boolean>> by lazy {
        MutableLiveData<Event<Boolean>>()
    }

    /**
     * postValue hands the event to observers on the main thread later, not at once.
     */
    fun acceptExtraLargeData() {
        acceptExtraLargeEvent.postValue(Event(true))
    }

    fun extraLargeSelected() {
        extraLargeSelectionEvent.postValue(Event(true))
    }
}
