/*
 * Prepares media items as a flow, uploads each one and merges the outcomes into one
 * UploadMediaResponse. For each collected item, execute builds a JSON payload from its extension
 * and base64 data. It then sends that payload with the site id taken from the triple's first
 * element. Uploaded URLs and tagged failures are gathered in shared queues, and these decide
 * between Success and Error once every job is joined. Exceptions other than cancellation become an
 * extra failure instead of escaping.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.MediaUploadParams
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.syncstep.UploadedMedia
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect

public class MediaPrepareAndUploadUseCase(
    private val mediaUploadUseCase: ApiUseCase<MediaUploadParams, JsonObject>,
    private val mediaPrepareUseCase: UseCase<PrepareMediaParams, Flow<PreparedMedia>>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
): UseCase<Triple<Long, Long, Boolean>, UploadMediaResponse> {

    override suspend fun execute(param: Triple<Long, Long, Boolean>): UploadMediaResponse {
        // Both queues are shared by the launched upload jobs and read only at return, so they hold
        // results from every item that finished before the return or the exception.
        val uploadedMediaList = ConcurrentLinkedQueue<UploadedMedia>()
        val localResponseList = ConcurrentLinkedQueue<LocalResponse.Failure>()
        val jobs = mutableListOf<Job>()

        try {
            // The triple's first element is kept for the upload call and failure tagging, while
            // only its second and third elements go to the preparation step.
            mediaPrepareUseCase.execute(PrepareMediaParams(param.second, param.third)).collect { preparedMedia ->
                withContext(ioDispatcher) {
                    // Because withContext waits for the children it launches, each item's upload
                    // completes before the next prepared item is collected.
                    jobs.add(launch {
                        // Build the upload payload from the prepared media
                        val preparedMediaJsonObject = JsonObject().apply {
                            addProperty("extension", preparedMedia.extension)
                            addProperty("file_data", preparedMedia.base64Media)
                        }

                        val originalSiteId = param.first

                        val response = mediaUploadUseCase.execute(MediaUploadParams(originalSiteId, preparedMediaJsonObject))
                        when (response) {
                            is LocalResponse.Success -> {
                                // A payload that is not a JsonObject makes this cast throw, which
                                // surfaces out of withContext and becomes a failure in the generic
                                // catch below.
                                val data = response.data as JsonObject
                                // A success without a url key is dropped, so it adds neither an
                                // uploaded item nor a failure.
                                if(data.has("url"))
                                {
                                    val url = data.get("url").asString
                                    val uploadedMedia = UploadedMedia(
                                        datafieldId = preparedMedia.datafieldId,
                                        elementId = preparedMedia.elementId,
                                        datafieldType = preparedMedia.datafieldType,
                                        url = url
                                    )
                                    uploadedMediaList.add(uploadedMedia)
                                }
                            }
                            is LocalResponse.Failure -> {
                                // Capture failure for media upload
                                response.pageId = originalSiteId
                                localResponseList.add(response)
                            }
                        }
                    })
                }
            }
            jobs.joinAll()

            // Any single failure makes the whole result an Error; for example, two items where one
            // returns a url and one fails yield an Error with one url and one failure.
            return if (localResponseList.isNotEmpty()) {
                // If there were any failures during media upload, return an Error
                UploadMediaResponse.Error(uploadedMediaList.map { it.url }, localResponseList.toList())
            } else {
                // All media uploaded successfully
                UploadMediaResponse.Success(uploadedMediaList.toList())
            }

        } catch (e: CancellationException) {
            // Caught before Exception because CancellationException is an Exception subtype, and
            // rethrowing keeps cancellation from being reported as an upload Error.
            throw e
        } catch (e: Exception) {
            // Handle exceptions during the media preparation or upload flow itself
            val genericErrorMessage = "Unknown error preparing and uploading media"
            val throwableFailure = LocalResponse.Failure(
                message = e.message ?: genericErrorMessage,
                pageId = param.first // pageId for the context of this operation
            )
            // Appended after any per-item failures, and URLs already uploaded are still returned
            // alongside it.
            localResponseList.add(throwableFailure)
            return UploadMediaResponse.Error(uploadedMediaList.map { it.url }, localResponseList.toList())
        }
    }
}
