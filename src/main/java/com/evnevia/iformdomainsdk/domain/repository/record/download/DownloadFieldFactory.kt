/*
 * Maps a numeric field type code to the DownloadField implementation used for that field during
 * record download. Only the media, picklist, multi-select, timer and assign-to handlers receive
 * dependencies; the others are built with no arguments. Any unlisted code falls back to the text
 * handler.
 */
package com.evnevia.iformdomainsdk.domain.repository.record.download

import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.AssignToDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.DateDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.DateTimeDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.EsriDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.LookupDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.MediaDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.MultiSelectDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.NumberDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.SelectPicklistDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.SubformDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.TextDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.TimeDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.TimerDownloadField
import com.evnevia.iformdomainsdk.data.repositoryimplementations.record.downloadfields.ToggleDownloadField
import com.evnevia.iformdomainsdk.domain.MediaHelper
import com.evnevia.iformdomainsdk.domain.media.MediaType
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.optionlistoptions.OptionLocalRepository
import okio.BufferedSource

/**
 * Holds the dependencies passed on to field handlers; currentUser goes only to the assign-to
 * handler.
 */
class DownloadFieldFactory(
    private val optionLocalRepository: OptionLocalRepository,
    private val downloadMediaUseCase: UseCase<MediaType, LocalResponse<BufferedSource>>,
    private val mediaHelper: MediaHelper,
    private val currentUser: String
) : DownloadField.Factory {
    /**
     * Creates a new handler on each call; serverFieldId is passed only to the picklist,
     * multi-select and timer handlers, and isInSubform only to the media handler.
     */
    override fun createDownloadField(
        serverFieldId: Long,
        fieldType: Int,
        isInSubform: Boolean
    ): DownloadField = when (fieldType) {
        18 -> SubformDownloadField()
        24 -> AssignToDownloadField(
            currentUser
        )
        44 -> EsriDownloadField()
        // Five codes share one media handler, which also receives the type code and the subform
        // flag.
        11, 12, 13, 28, 52 -> MediaDownloadField(
            downloadMediaUseCase,
            mediaHelper,
            fieldType,
            isInSubform
        )
        // Two codes share the picklist handler, which gets the option repository and the server
        // field id.
        7, 8 -> SelectPicklistDownloadField(
            optionLocalRepository,
            serverFieldId
        )
        9 -> MultiSelectDownloadField(
            optionLocalRepository,
            serverFieldId
        )
        3 -> DateDownloadField()
        4 -> TimeDownloadField()
        5 -> DateTimeDownloadField()
        6 -> ToggleDownloadField()
        50,53 -> LookupDownloadField()
        47 -> TimerDownloadField(serverFieldId)
        // Any code not matched above is handled as text rather than raising an error.
        2, 10, 46 -> NumberDownloadField()
        else -> TextDownloadField()
    }
}
