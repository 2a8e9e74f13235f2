/*
 * Downloads one media item on the I/O dispatcher, then stores it on the default dispatcher in a
 * repository chosen by the media type. A download failure is returned unchanged. On success the
 * result is null, and the downloaded source is closed once its branch has run. Some branches scale
 * the image first, some store raw bytes, and others hand the source straight to a repository.
 */
package com.evnevia.iformdomainsdk.domain.media

import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.domain.MediaHelper
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.element.AttachmentRepository
import com.evnevia.iformdomainsdk.domain.repository.element.ElementLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.media.upload.MediaLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalRepository
import com.evnevia.iformdomainsdk.domain.repository.page.PageLocalRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okio.BufferedSource

internal class ProcessMediaUseCase(
    downloadMediaUseCase: UseCase<in MediaType, out LocalResponse<BufferedSource>>,
    private val pageLocalRepository: PageLocalRepository,
    private val elementLocalRepository: ElementLocalRepository,
    private val optionLocalRepository: OptionLocalRepository,
    private val attachmentRepository: AttachmentRepository,
    private val mediaLocalRepository: MediaLocalRepository,
    private val mediaHelper: MediaHelper,
    private val ioDispatcher: CoroutineDispatcher,
    private val defaultDispatcher: CoroutineDispatcher
) : UseCase<MediaType, LocalResponse.Failure?> {

    /**
     * The constructor takes a variance-projected use case. This unchecked cast lets `execute` pass
     * any `MediaType` and read the result as `LocalResponse<BufferedSource>`.
     */
    private val downloadMediaUseCase = downloadMediaUseCase as UseCase<MediaType, LocalResponse<BufferedSource>>

    override suspend fun execute(params: MediaType) = withContext(ioDispatcher) {
        downloadMediaUseCase.execute(params)
    }.let { result ->
        withContext(defaultDispatcher) {
            // A failure skips every save and is handed back to the caller as it is.
            when (result) {
                is LocalResponse.Success -> {
                    try {
                    when (params) {
                        is MediaType.PageIcon -> {
                            // When `scaleTo` returns null, the icon blob is not saved, yet the
                            // call still counts as a success.
                            mediaHelper.scaleTo(result.data, params.max)?.also { bitmap ->
                                pageLocalRepository.saveIconBlob(params.page.id, bitmap.toByteArray())
                            }
                        }
                        is MediaType.LabelElement -> {
                            // The whole source is read into memory and stored without any scaling.
                            elementLocalRepository.saveLabelIcon(params.element.id, result.data.readByteArray())
                        }
                        is MediaType.Attachment -> {
                            // A null attachment link throws here. The finally block still closes
                            // the source, and the exception reaches the caller. The local link
                            // returned by `save` is then recorded on the element.
                            attachmentRepository.save(params.element.attachmentLink!! to result.data)
                                .also { localLink ->
                                    elementLocalRepository.saveAttachmentLocalLink(params.element.id, localLink)
                                }
                        }
                        is MediaType.OptionIcon -> {
                            // Scaled to the option's `max` of 300, and skipped when scaling yields
                            // null.
                            mediaHelper.scaleTo(result.data, params.max)?.also { bitmap ->
                                optionLocalRepository.saveOptionIcon(params.option.id, bitmap.toByteArray())
                            }
                        }
                        is MediaType.DrawingElementBackground -> {
                            mediaLocalRepository.saveDrawingBackgroundImage(params.pageId, params.elementId, result.data)
                        }
                        is MediaType.DrawingElementIcon -> {
                            // The icon is stored under the name parsed from its URL rather than
                            // under an element id.
                            mediaLocalRepository.saveDrawingIcon(MediaUrlParser.parseIconNameFromUrl(params.url), result.data)
                        }
                        is MediaType.Datafield -> {}
                    }
                    } finally {
                    // The source is closed here for every media type after its branch has consumed
                    // it, or when its branch throws, so branches must not keep it.
                    result.data.close()
                    }
                    // Null marks success for every type, including `Datafield`, where nothing is
                    // stored.
                    null
                }
                is LocalResponse.Failure -> result
            }
        }
    }
}
