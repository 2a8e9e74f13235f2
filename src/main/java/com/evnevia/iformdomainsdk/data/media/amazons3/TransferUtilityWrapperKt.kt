/*
 * Turns the TransferObserver's callback listener into a suspend call. The listener resumes the
 * coroutine with a Success holding a buffered source over the downloaded file, or with a Failure
 * carrying the error message and the given url. Progress callbacks are ignored.
 */
@file:JvmName("TransferUtilityWrapperKt")

package com.evnevia.iformdomainsdk.data.media.amazons3

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okio.BufferedSource
import okio.buffer
import okio.source

//Suspends until the transfer completes or fails
suspend fun TransferObserver.await(url: String): LocalResponse<BufferedSource> = suspendCancellableCoroutine { continuation ->
    setTransferListener(object : TransferListener {
        override fun onStateChanged(id: Int, state: TransferState) {
            // Only COMPLETED resumes the coroutine. Any other state, such as a canceled transfer,
            // leaves it suspended until it is cancelled.
            if (state == TransferState.COMPLETED) {
                // If opening the file throws, runCatching makes the coroutine resume by throwing
                // that exception instead of returning a Failure.
                continuation.resumeWith(runCatching {
                    LocalResponse.Success(File(absoluteFilePath).source().buffer())
                })
            }
        }

        override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}

        // Uses the exception's message when there is one, otherwise a fixed text.
        override fun onError(id: Int, ex: Exception?) {
            if (ex?.message != null) {
                continuation.resume(LocalResponse.Failure(ex.message!!, url = url))
            } else {
                continuation.resume(LocalResponse.Failure("Failure Downloading Amazon S3 file", url = url))
            }
        }
    })
}
