/*
 * Shared between ImageSourceDialog and its parent fragment, it turns a button choice into a
 * LiveData update that the parent can observe.
 */
package com.evnevia.iform.apps.elements

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Viewmodel for [ImageSourceDialog]
 *
 * Contains a [MutableLiveData] of type [Int] between 1 (camera) and 2 (library) which indicates
 * which action to take for image acquisition.
 */
class ImageSourceViewModel : ViewModel() {
    /**
     * Image source [Event] as a [MutableLiveData]
     */
    val selectedImageSource: MutableLiveData<Event<Int>> by lazy {
        MutableLiveData<Event<Int>>()
    }

    /**
     * Indicate the source of option for an image to the viewmodel.
     *
     * @param source the source for an image, between 1: camera, or 2: gallery
     */
    fun imageSourceSelected(source: Int) {
        // Other values are dropped silently. postValue lets this run off the main thread, and
        // observers are notified on the main thread later.
        if (source in 1..2) {
            // Report back to viewmodel
            selectedImageSource.postValue(Event(source))
        }
    }
}
