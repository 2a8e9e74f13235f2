/*
 * Ties a coroutine scope to a lifecycle: coroutines launched here run on the main dispatcher and
 * are cancelled at ON_STOP.
 */
package com.dalledor.apps.iform.core.activities

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class LifeCycleComponent : LifecycleObserver, CoroutineScope {
    private lateinit var job: Job
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        job = Job()
    }
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        // Replaces the job cancelled at ON_STOP so launches work again; because job is lateinit,
        // using it before ON_CREATE throws.
        if (!job.isActive) job = Job()
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        job.cancel()
    }
}
