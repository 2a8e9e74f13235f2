package com.evnevia.iformdomainsdk.data.media.http

import android.webkit.URLUtil
import com.evnevia.iformdomainsdk.data.media.await
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSource

/**
 * Downloads media from a plain url with an unauthenticated GET request.
 */
class HttpMedia(
    private val httpClient: OkHttpClient,
    private val url: String
) : Media {
    /**
     * The url check runs inside withContext, so even an invalid url switches to the given
     * dispatcher before failing.
     */
    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> {
        return withContext(dispatcher) {
            //If the url is valid, then let's get this file from a get request.
            if (URLUtil.isValidUrl(url) && url.toHttpUrlOrNull() != null) {
                //Create Request
                val builder = Request.Builder()
                // Only urls that URLUtil and OkHttp both accept get here, because builder.url throws on urls
                // OkHttp cannot parse.
                builder.url(url)

                val call = httpClient.newCall(builder.build())

                with(call.await()) {
                    if (body != null) {
                        //If the response is successful, then return the buffered source.
                        //Otherwise return the error detail from the body and include some other info.
                        if (isSuccessful) {
                            // The caller owns this source and must close it to release the
                            // connection.
                            LocalResponse.Success(body!!.source())
                        } else {
                            LocalResponse.Failure(
                                body!!.string(),
                                url = request.url.toString(),
                                httpCode = code
                            )
                        }
                    } else {
                        //If the body is null, then send back the request url and error code.
                        LocalResponse.Failure(
                            "No Response Body",
                            url = request.url.toString(),
                            httpCode = code
                        )
                    }
                }
            } else {
                //Else, the url is invalid. So let's pass back a Failure.
                LocalResponse.Failure("Invalid Url", url = url)
            }
        }
    }

}
