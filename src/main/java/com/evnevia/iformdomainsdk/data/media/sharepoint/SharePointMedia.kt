/*
 * Downloads one SharePoint file through Microsoft Graph. The stored url is split into a list path
 * and a file id, a connector token is fetched for the requester, and that token is sent as a
 * bearer header on a GET for the drive item's content. The token fetch and the HTTP call both run
 * inside the dispatcher the caller passes. A bad url, a token failure, a missing body or a non-2xx
 * status each comes back as LocalResponse.Failure.
 */
package com.evnevia.iformdomainsdk.data.media.sharepoint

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

class SharePointMedia(
    private val connectorTokenUseCase: ApiUseCase<MediaConnectorParams, MediaToken>,
    private val requester: String,
    private val httpClient: OkHttpClient,
    private val url: String
) : Media {

    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> {
        // first = list path, second = file id
        val pathAndFileId = MediaUrlParser.parsePathFileIdFromSharePointUrl(url)
        // A url that fails to parse returns early, so neither the token use case nor the network
        // is touched.
        return if (pathAndFileId != null) {
            withContext(dispatcher) {
                // A token failure is passed straight through as the download result.
                when (val connectorTokenResponse = connectorTokenUseCase.execute(
                    MediaConnectorParams(requester, LOCATION)
                )) {
                    is LocalResponse.Success -> {
                        val request = Request.Builder()
                            .url("https://graph.microsoft.com/v1.0/sites/root/lists/${pathAndFileId.first}/drive/items/${pathAndFileId.second}/content")
                            .header("Authorization", "Bearer ${connectorTokenResponse.data.token}")
                            .build()

                        val response = httpClient.newCall(request).await()
                        val responseBody = response.body

                        if (responseBody != null) {
                            // The success case hands back the body source unread, leaving the body
                            // open until the caller consumes and closes it.
                            when {
                                // Non-2xx responses read the whole body as text into the failure;
                                // the HTTP status goes into httpCode.
                                response.isSuccessful -> LocalResponse.Success(responseBody.source())
                                else -> LocalResponse.Failure(
                                    message = responseBody.string(),
                                    url = response.request.url.toString(),
                                    httpCode = response.code
                                )
                            }
                        } else {
                            // A response without a body still reports the status code and the
                            // final request url.
                            LocalResponse.Failure(
                                message = "No Response Body",
                                url = response.request.url.toString(),
                                httpCode = response.code
                            )
                        }
                    }
                    is LocalResponse.Failure -> connectorTokenResponse
                }
            }
        } else {
            // Carries the unparsed url as url so the failure shows which link was rejected.
            LocalResponse.Failure(
                message = "Error parsing SharePoint url",
                url = url
            )
        }
    }

    companion object {
        /**
         * Sent as the location in every connector token request this class makes.
         */
        const val LOCATION = 7
    }
}
