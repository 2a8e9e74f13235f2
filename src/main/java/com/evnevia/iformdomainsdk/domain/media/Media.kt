/*
 * Contract for a downloadable media item whose content is returned as a buffered source, by
 * default on the IO dispatcher.
 */
package com.evnevia.iformdomainsdk.domain.media

import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okio.BufferedSource

interface Media {

    suspend fun download(dispatcherIO: CoroutineDispatcher = Dispatchers.IO): LocalResponse<BufferedSource>
}
