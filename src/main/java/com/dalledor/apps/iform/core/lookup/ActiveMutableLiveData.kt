/*
 * A MutableLiveData that queues posted values so observers get each one in turn instead of only
 * the latest. postValue appends to the queue and posts its head. The wrapping observer removes the
 * head once the real observer has handled it, then posts the next head.
 */
package com.dalledor.apps.iform.core.lookup

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.LinkedList
import java.util.Queue

class ActiveMutableLiveData<T> : MutableLiveData<T>() {
    private val values: Queue<T> = LinkedList()

    /**
     * Peek a value from the queue, and send it.
     */
    private fun sendValue() {
        // The lock on values guards the queue against posts from background threads running at the
        // same time as the main-thread callback.
        synchronized(values) {
            if (!values.isEmpty()) {
                @Suppress("DEPRECATION")
                super.postValue(values.peek())
            }
        }
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        @Suppress("DEPRECATION")
        super.observe(owner, object : Observer<T> {
            override fun onChanged(value: T) {
                observer.onChanged(value)
                // Once event processed, send next value.
                synchronized(values) { values.poll() }
                sendValue()
            }
        })
    }

    override fun postValue(value: T) {
        synchronized(values) {
            values.add(value)
            sendValue()
        }
    }
}
