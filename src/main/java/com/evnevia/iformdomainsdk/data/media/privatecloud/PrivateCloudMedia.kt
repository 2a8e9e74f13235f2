/*
 * Downloads a media file kept in Private Cloud storage. The stored url is parsed into location and
 * path parts, a token is requested for the requester's country and region, and the file is then
 * fetched from the storage URL that comes with the token. Outcomes are reported as LocalResponse
 * success or failure values.
 */
package com.evnevia.iformdomainsdk.data.media.privatecloud

import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.data.media.await
import com.evnevia.iformdomainsdk.domain.PrivateCloudParams
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.privatecloud.PrivateCloudToken
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSource

/**
 * Private Cloud File resource
 */
class PrivateCloudMedia(
    private val privateCloudTokenUseCase: ApiUseCase<in PrivateCloudParams, PrivateCloudToken>,
    private val requester: String,
    private val httpClient: OkHttpClient,
    private val url: String,
) : Media {

    /**
     * Parsing runs before the dispatcher switch, so an unparsable url fails at once and no token
     * is requested.
     */
    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> {
        // Get the Private Cloud Details from the URL
        val privateCloudUrl = MediaUrlParser.parsePrivateCloudFileUrl(url)
            ?: return LocalResponse.Failure("Error parsing Private Cloud Files path", url = url)

        return withContext(dispatcher) {
            // Parameters for the token request
            val tokenParams = PrivateCloudParams(
                requester = requester,
                country = privateCloudUrl.country,
                region = privateCloudUrl.region
            )
            // Attempt to authenticate
            val tokenResponse = privateCloudTokenUseCase.execute(tokenParams)

            // A token failure is copied field by field into a new Failure, so its message, error
            // code, url and HTTP code reach the caller unchanged.
            when (tokenResponse) {
                is LocalResponse.Success -> {
                    // The path joins the storage URL, container, serverId, profileId and mediaFile
                    // with slashes in that order, so storage "S", container "c", server "7",
                    // profile "p" and file "a.jpg" give "S/c/7/p/a.jpg".
                    val request = Request.Builder()
                        .url("${tokenResponse.data.storageUrl}/${privateCloudUrl.container}/${privateCloudUrl.serverId}/${privateCloudUrl.profileId}/${privateCloudUrl.mediaFile}")
                        .header("X-Auth-Token", tokenResponse.data.token)
                        .build()

                    val httpResponse = httpClient.newCall(request).await()

                    val httpResponseBody = httpResponse.body

                    if (httpResponseBody != null) {
                        return@withContext if (httpResponse.isSuccessful) {
                            // The body is returned unread and left open, so reading and closing it
                            // falls to the caller.
                            LocalResponse.Success(httpResponseBody.source())
                        } else {
                            // On an HTTP error the body text becomes the message, and the status
                            // code and the URL of the request that produced the response are kept.
                            LocalResponse.Failure(
                                message = httpResponseBody.string(),
                                url = httpResponse.request.url.toString(),
                                httpCode = httpResponse.code
                            )
                        }
                    } else {
                        return@withContext LocalResponse.Failure("No Response Body", url = httpResponse.request.url.toString())
                    }
                }
                is LocalResponse.Failure -> LocalResponse.Failure(tokenResponse.message, errorCode = tokenResponse.errorCode, url = tokenResponse.url, httpCode = tokenResponse.httpCode)
            }
        }
    }
}
