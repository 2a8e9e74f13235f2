/*
 * Local media files: get gives a File or null for MediaLocalParams, save takes SaveMediaParams,
 * and drawing icons and background images are written from a BufferedSource.
 */
package com.evnevia.iformdomainsdk.domain.repository.media.upload

import com.evnevia.iformdomainsdk.domain.repository.Get
import com.evnevia.iformdomainsdk.domain.repository.Save

import java.io.File

import okio.BufferedSource

interface MediaLocalRepository : Get<MediaLocalParams, File?>, Save<SaveMediaParams, Unit> {
    suspend fun deleteFile(mediaId: Long)

    suspend fun deletePageMedia(mediaId: Long)

    suspend fun saveDrawingIcon(namingConvention: String, buffer: BufferedSource)

    /**
     * Uses saveDrawingIcon's naming convention as key.
     */
    suspend fun drawingIconExists(namingConvention: String): Boolean

    suspend fun saveDrawingBackgroundImage(pageServerId: Long, mediaServerId: Long, buffer: BufferedSource)
}
