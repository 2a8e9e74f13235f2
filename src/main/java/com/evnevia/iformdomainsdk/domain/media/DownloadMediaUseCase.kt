/*
 * Downloads one media item and returns its download result. The media type is turned into a url,
 * and the factory is asked for a matching Media built from the stored credentials, server and
 * company database.
 */
package com.evnevia.iformdomainsdk.domain.media

import android.content.Context
import com.evnevia.iformdomainsdk.data.media.MediaFactoryImpl
import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import net.sqlcipher.database.SQLiteDatabase
import okio.BufferedSource
import kotlin.coroutines.cancellation.CancellationException

class DownloadMediaUseCase(
    private val context: Context,
    private val username: String,
    private val password: String,
    private val server: String,
    private val companyDatabase: SQLiteDatabase,
    private val mediaFactory: MediaFactory = MediaFactoryImpl
) : UseCase<MediaType, LocalResponse<BufferedSource>> {

    override suspend fun execute(params: MediaType): LocalResponse<BufferedSource> {
        // Computed outside the try, so every caught failure can carry this url.
        val url = MediaUrlParser.getUrlFromMediaType(params)
        return try {
            val media = mediaFactory.getMedia(MediaDownloadParams(context, username, password, server, url, params, companyDatabase))
            val result = media.download()
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception with no message still yields a failure, with a fixed text.
            e.message?.let {
                LocalResponse.Failure(it, url = url)
            }?: LocalResponse.Failure("Unknown Error Getting Media", url = url)
        }
    }
}
