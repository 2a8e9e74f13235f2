/*
 * Fetches a Box file from a URL in four steps: parse a search from the URL, look up the file id
 * with boxUseCase, get an OAuth token from connectorTokenUseCase, then GET the file content from
 * the Box API with OkHttp. The steps run in order and each depends on the one before. A Failure
 * from the search or token use case is copied field by field into the result, so its message,
 * codes and url reach the caller unchanged. Only a successful HTTP response yields Success.
 */
package com.evnevia.iformdomainsdk.data.media.box

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.data.media.await
import com.evnevia.iformdomainsdk.domain.BoxParams
import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaToken
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSource

class BoxMedia (
    private val connectorTokenUseCase: ApiUseCase<MediaConnectorParams, MediaToken>,
    private val boxUseCase: UseCase<BoxParams, LocalResponse<JsonObject>>,
    private val requester: String,
    private val httpClient: OkHttpClient,
    private val url: String
) : Media {
    /**
     * Step 1. Parse information and type from the URL
     * Step 2. Search for the Box file id using URL information
     * Step 3. Retrieve Box oAuth token
     * Step 4. Download the file using Box API and token
     */
    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> {
        //Step 1. Check if query exists
        val boxSearch = MediaUrlParser.parseBoxQueryFromUrl(url) ?:
            return LocalResponse.Failure(message = "Error parsing Box path", url = url)

        // Parsing runs on the caller's context. The search, token request and HTTP call run on the
        // given dispatcher.
        return withContext(dispatcher) {
            //Step 2. Search for the Box file id using URL information
            val boxResponse = boxUseCase.execute(BoxParams(
                boxSearch.first,
                boxSearch.second
            ))
            when (boxResponse) {
                is LocalResponse.Success -> {
                    // The file id is read from the "id" field of the search result JSON.
                    val boxFileId = boxResponse.data["id"].asString

                    //Step 3. Retrieve Box oAuth token
                    val boxToken = connectorTokenUseCase.execute(MediaConnectorParams(requester, 3))
                    // The Success branch needs boxFileId from the search step to build the content
                    // URL.
                    when (boxToken) {
                        is LocalResponse.Success -> {

                            //Step 4. Download the file using Box API and token
                            val downloadRequest = Request.Builder()
                                .url("https://api.box.com/2.0/files/$boxFileId/content")
                                .header("Authorization", "Bearer ${boxToken.data.token}")
                                .build()

                            val boxCall = httpClient.newCall(downloadRequest)

                            // The await extension from the media package suspends until OkHttp
                            // returns a Response.
                            val downloadResponse: Response = boxCall.await()
                            val downloadBody = downloadResponse.body

                            // When the response has no body there is nothing to stream or read as
                            // an error message, so a fixed message is used.
                            if (downloadBody != null) {
                                if (downloadResponse.isSuccessful) {
                                    // The body is not read here. The returned source streams from
                                    // the open HTTP response as the caller reads it.
                                    LocalResponse.Success(downloadBody.source())
                                } else {
                                    // For a non-2xx status, string() reads the whole body as the
                                    // error message. The status code and final request URL go with
                                    // it.
                                    LocalResponse.Failure(
                                        message = downloadBody.string(),
                                        httpCode = downloadResponse.code,
                                        url = downloadResponse.request.url.toString()
                                    )
                                }
                            } else {
                                LocalResponse.Failure(
                                    message = "No Response Body",
                                    httpCode = downloadResponse.code,
                                    url = downloadResponse.request.url.toString()
                                )
                            }
                        }
                        is LocalResponse.Failure -> LocalResponse.Failure(
                            message = boxToken.message,
                            errorCode = boxToken.errorCode,
                            url = boxToken.url,
                            httpCode = boxToken.httpCode
                        )
                    }
                }
                is LocalResponse.Failure -> LocalResponse.Failure(
                    message = boxResponse.message,
                    errorCode = boxResponse.errorCode,
                    url = boxResponse.url,
                    httpCode = boxResponse.httpCode
                )
            }
        }
    }
}
