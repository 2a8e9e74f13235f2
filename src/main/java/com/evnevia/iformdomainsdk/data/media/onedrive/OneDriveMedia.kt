package com.evnevia.iformdomainsdk.data.media.onedrive

import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.data.media.await
import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaToken
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSource

/**
 * Downloads a OneDrive file through Microsoft Graph, fetching a connector token for the requester
 * on each call.
 */
class OneDriveMedia(
    private val connectorTokenUseCase: ApiUseCase<MediaConnectorParams, MediaToken>,
    private val requester: String,
    private val httpClient: OkHttpClient,
    private val url: String
) : Media {
    /**
     * A url with no parseable file id fails at once, before any token request or dispatcher
     * switch.
     */
    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> {
        //If we can parse a oneDrive file id from this string,then please get it from oneDrive.
        val fileId = MediaUrlParser.parseFileIdFromOneDriveUrl(url)
        if (fileId != null) {
            return withContext(dispatcher) {
                //Get the oneDrive connector token.
                when (val response = connectorTokenUseCase.execute(MediaConnectorParams(requester = requester, OneDriveMedia.LOCATION))) {
                    is LocalResponse.Success -> {
                        //Create http request and attach oneDrive authorization
                        val builder = Request.Builder()
                        // The file id is inserted into the path as parsed, without further
                        // encoding, so it must already be a valid path segment.
                        builder.url("https://graph.microsoft.com/v1.0/me/drive/items/${fileId}/content")
                        builder.header("Authorization", "Bearer ${response.data.token}")

                        val call = httpClient.newCall(builder.build())

                        // A non-success status becomes a Failure whose message is the response
                        // body text, which consumes and closes that body.
                        with(call.await()) {
                            return@withContext if (body != null) {
                                //If the response is successful, then return the buffered source.
                                //Otherwise return the error detail from the body and include some other info.
                                if (isSuccessful) {
                                    // The body is left open for the caller to read, so the caller
                                    // must close this source.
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
                    }
                    is LocalResponse.Failure -> {
                        //If the token couldn't be retrieved, then pass back the error from the response.
                        response
                    }
                }
            }
        } else {
            //Else, the oneDrive file id couldn't be parsed from this string. So let's pass back a Failure.
            return LocalResponse.Failure("Error parsing OneDrive url", url = url)
        }
    }

    companion object {
        /**
         * Connector location code passed in MediaConnectorParams to select the OneDrive token.
         */
        const val LOCATION = 6
    }
}
