/*
 * Finds the id of a file from its full path. It pages through search results from
 * boxOnlineRepository and gets a fresh media token before each page. It accepts only a file entry
 * whose name equals params.query and whose path_collection, joined with slashes, equals
 * params.fullPath. Paging moves params.offset forward by params.limit until a match is found or
 * the offset reaches total_count. A token or search error ends the search at once and is passed
 * back to the caller; running out of pages gives a Failure naming the query.
 */
package com.evnevia.iformdomainsdk.domain.media.box

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.BoxParams
import com.evnevia.iformdomainsdk.domain.MediaConnectorParams
import com.evnevia.iformdomainsdk.domain.apicalls.BaseApiCall
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import com.evnevia.iformdomainsdk.domain.repository.ApiUseCase
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.UseCase
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.AccessTokenParams
import com.evnevia.iformdomainsdk.domain.repository.accesstoken.StoredAccessToken
import com.evnevia.iformdomainsdk.domain.repository.media.connectortoken.genericmedia.MediaToken

/**
 * accessTokenUseCase and accessTokenParams go to BaseApiCall, and accessTokenParams.username is
 * also the user each media token is requested for.
 */
class SearchBoxForFileUseCase(
    private val boxOnlineRepository: BoxOnlineRepository,
    mediaConnectorTokeUseCase: ApiUseCase<in MediaConnectorParams, MediaToken>,
    accessTokenUseCase: ApiUseCase<in AccessTokenParams, StoredAccessToken>,
    accessTokenParams: AccessTokenParams
): BaseApiCall(accessTokenUseCase, accessTokenParams), UseCase<BoxParams, LocalResponse<JsonObject>> {

    private val mediaConnectorTokeUseCase: ApiUseCase<MediaConnectorParams, MediaToken>
            = mediaConnectorTokeUseCase as ApiUseCase<MediaConnectorParams, MediaToken>

    private suspend fun apiCall(params: BoxParams): ApiResponse<BoxSearchResponse> = boxOnlineRepository.get(params)

    private suspend fun callBox(params: BoxParams): LocalResponse<JsonObject> {
        // The number of segments in the wanted path, later compared with
        // path_collection.total_count; for example, "A/B/report.pdf" gives 3.
        val paths = params.fullPath.split("/")

        // fid stays null until a match is found, and total holds the latest total_count. Starting
        // at offset 0 with total 250 and limit 100, pages are fetched at offsets 0, 100 and 200,
        // and then offset 300 ends the loop.
        var fid: String? = null
        var total = 0
        // Page through the search results until the file is found or all results have been seen
        do {
            // A token is requested again on every page, before each search call.
            val mediaToken = mediaConnectorTokeUseCase.execute(
                MediaConnectorParams(
                    accessTokenParams.username,
                    3
                )
            )
            // If no token is obtained, the token response is returned to the caller and the
            // search ends.
            if (mediaToken !is LocalResponse.Success) {
                return mediaToken as LocalResponse<JsonObject>
            }
            if (mediaToken is LocalResponse.Success) {
                // Sets the token on the caller's params object before apiCall hands params to the
                // repository; offset is changed on the same object at the end of each pass.
                params.token = "Bearer ${mediaToken.data.token}"

                val response = apiCall(params)
                if (response is ApiResponse.Success<BoxSearchResponse>) {
                    val boxSearch: JsonObject = response.data.body()!!
                    // total_count is read again from each page, so the loop bound follows the
                    // latest response.
                    total = boxSearch.get("total_count").asInt
                    val entries = boxSearch.getAsJsonArray("entries")

                    val sb = StringBuilder()
                    for (je in entries.iterator()) {
                        sb.clear()
                        val entryType = je.asJsonObject.get("type")
                        // Only entries of type "file" whose name equals params.query go on to the
                        // path check.
                        if (entryType.asString == "file") {
                            val entryName: JsonElement = je.asJsonObject.get("name")
                            if (entryName.asString == params.query) {
                                val lookUpPath: JsonElement = je.asJsonObject.get("path_collection")
                                val lookUpPathObject = lookUpPath.asJsonObject
                                // This total_count must equal the segment count of fullPath, so
                                // for "A/B/report.pdf" it must be 3.
                                val size: JsonElement = lookUpPathObject.get("total_count")

                                // Check to see if the size of this collection is the same size as the path passed in
                                // this will tell us that the full path matches
                                if (paths.size == size.asInt) {

                                    // Since this matches, looking at all fields returned and concatenating the string
                                    // this will give us a full path
                                    val list: JsonElement = lookUpPathObject.get("entries")
                                    // Stays empty until the first name is written, so the rebuilt
                                    // path has no leading slash.
                                    var separator = ""
                                    for (id in list.asJsonArray) {
                                        val idVal = id.asJsonObject.get("id")
                                        // Entries with id "0" are left out. For entries with id
                                        // "0", then names A and B, sb becomes "A/B", and
                                        // "/report.pdf" is added after the loop.
                                        if (idVal.asString != "0") {
                                            sb.append(separator)
                                            val value = id.asJsonObject.get("name")
                                            sb.append(value.asString)
                                            separator = "/"
                                        }
                                    }
                                    // If every entry had id "0", separator is still empty and sb
                                    // is just the query.
                                    sb.append("$separator${params.query}")

                                    // If sb equals the full path sent in, we have found the file
                                    if (sb.toString() == params.fullPath) {
                                        val fileId = je.asJsonObject.get("id")
                                        fid = fileId.asString
                                        // Leaves only the entry loop; the do-while then stops
                                        // because fid is set.
                                        break
                                    }
                                }
                            }
                        }
                    }
                }else if (response is ApiResponse.ApiError<BoxSearchResponse> || response is ApiResponse.Failure<BoxSearchResponse>) {
                    // An ApiError or Failure from the search ends paging and is returned to the
                    // caller as a LocalResponse.
                    return response.toLocalResponse()
                }
            }

            // Increase offset
            params.offset = params.offset + params.limit
        } while (fid == null && total > params.offset)

        // A match gives a new JsonObject holding only the id; otherwise the Failure carries the
        // query in its message and fullPath as url.
        return if (fid != null) {
            val gs = JsonObject()
            gs.addProperty("id", fid)
            LocalResponse.Success(gs)
        } else {
            LocalResponse.Failure("Unable to locate file ${params.query}", url = params.fullPath)
        }
    }

    override suspend fun execute(params: BoxParams): LocalResponse<JsonObject> = callBox(params)
}
