package com.evnevia.iformdomainsdk.data.media.dropbox

import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.data.media.MediaUrlParser
import com.evnevia.iformdomainsdk.data.media.await
import com.evnevia.iformdomainsdk.domain.media.Media
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.BufferedSource

/**
 * Downloads a file stored in Dropbox, using the company's stored Dropbox access token and the path
 * parsed from the url.
 */
class DropboxMedia(
    private val companyInfoLocalRepository: CompanyInfoLocalRepository,
    private val httpClient: OkHttpClient,
    private val url: String
) : Media {
    /**
     * Returns a Failure without switching dispatchers when no Dropbox path can be parsed, so the
     * token lookup and network call happen only for parseable urls.
     */
    override suspend fun download(dispatcher: CoroutineDispatcher): LocalResponse<BufferedSource> {
        //If we can parse a dropbox path from this string,then please get it from dropbox.
        val dropboxPath = MediaUrlParser.parseDropboxPathFromUrl(url)
        if (dropboxPath != null) {
            return withContext(dispatcher) {
                //Get the stored dropbox token.
                when (val response = companyInfoLocalRepository.get(Unit)) {
                    is LocalResponse.Success -> {
                        //Create http request and attach dropbox authorization
                        val builder = Request.Builder()
                        builder.url("https://content.dropboxapi.com/2/files/download")
                        // The token is read on every call and never cached here, so a token
                        // updated in the company info is used on the next download.
                        builder.header("Authorization", "Bearer ${response.data.dropboxAccessToken}")
                        //Attach the file path to download
                        val fileRequestJson = JsonObject()
                        fileRequestJson.addProperty("path", dropboxPath)
                        // Dropbox's download endpoint takes its arguments as JSON in this header
                        // rather than in the body; building it with JsonObject escapes quotes or
                        // backslashes in the path.
                        builder.header("Dropbox-API-Arg", fileRequestJson.toString())

                        val call = httpClient.newCall(builder.build())

                        // On success the open source is handed to the caller, who must read and
                        // close it; on failure string() consumes and closes the body.
                        with(call.await()) {
                            return@withContext if (body != null) {
                                //If the response is successful, then return the buffered source.
                                //Otherwise return the error detail from the body and include some other info.
                                if (isSuccessful) {
                                    // The response body stays open here, so this source is only
                                    // usable while the caller holds it.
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
                        //If the token couldn't be retrieved, then pass back a Failure.
                        LocalResponse.Failure("Error retrieving local Dropbox token")
                    }
                }
            }
        } else {
            //Else, this dropbox path couldn't be parsed from this string. So let's pass back a Failure.
            return LocalResponse.Failure("Error parsing Dropbox path", url = url)
        }
    }


}
