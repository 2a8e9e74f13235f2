package com.evnevia.iformdomainsdk.domain.repository.media.upload;

import com.evnevia.iformdomainsdk.domain.repository.Get;
import com.evnevia.iformdomainsdk.domain.repository.Save;

import java.io.File;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import okio.BufferedSource;

/**
 * Get resolves MediaLocalParams to a File on disk; Save writes SaveMediaParams and returns Unit.
 */
public interface MediaLocalRepository extends Get<MediaLocalParams, File>, Save<SaveMediaParams, Unit> {
    /**
     * Deletes the file stored for one media id.
     */
    Object deleteFile(long mediaId, Continuation<? super Unit> $completion);

    /**
     * Separate from deleteFile, and also keyed by a media id despite its page-oriented name.
     */
    Object deletePageMedia(long mediaId, Continuation<? super Unit> $completion);

    /**
     * Stores icon bytes read from the okio buffer under the given naming convention.
     */
    Object saveDrawingIcon(String namingConvention, BufferedSource buffer, Continuation<? super Unit> $completion);

    /**
     * Uses the same naming convention key as saveDrawingIcon, so a stored icon can be checked
     * before downloading again.
     */
    Object drawingIconExists(String namingConvention, Continuation<? super Boolean> $completion);

    /**
     * Keyed by both page and media server ids, so one page can hold several backgrounds.
     */
    Object saveDrawingBackgroundImage(long pageServerId, long mediaServerId, BufferedSource buffer, Continuation<? super Unit> $completion);
}
