/*
 * Suspends the caller until an OkHttp call, enqueued asynchronously, finishes: a response resumes
 * the coroutine, an IOException is rethrown in it, and cancelling the coroutine cancels the call.
 */
@file:JvmName("MediaFactoryImplKt")

package com.evnevia.iformdomainsdk.data.media

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // The Response is handed over unclosed, so the resumed caller must close its body.
            cont.resume(response)
        }

        override fun onFailure(call: Call, e: IOException) {
            // Don't bother with resuming the continuation if it is already cancelled.
            if (cont.isCancelled) return
            cont.resumeWithException(e)
        }
    })

    cont.invokeOnCancellation {
        try {
            cancel()
        } catch (ex: Throwable) {
            //Ignore cancel exception
        }
    }
}
