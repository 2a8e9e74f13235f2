/*
 * Posts one location or a batch to the configured url through LocationPostService and reports what
 * still needs sending. A null result means the server accepted the post; otherwise the caller gets
 * its own input back to keep or retry. Both public methods go through an overloaded safeCall,
 * which turns any failure into handing the input back. The matching handle method then decides
 * success from the Retrofit response.
 */
package com.evnevia.heartbeatsdk

import com.google.gson.JsonElement
import retrofit2.Response
import kotlin.coroutines.cancellation.CancellationException

class HeartbeatOnlineLocationRepository(private val service: LocationPostService, private val url: String) :
    OnlineLocationRepository {

    override suspend fun postLocation(location: Location): Location? {
        return safeCall(location) { this.service.postLocation(this.url, location) }
    }

    override suspend fun postLocations(locations: List<Location>): List<Location>? {
        return safeCall(locations) { this.service.postLocations(this.url, locations) }
    }

    private suspend fun safeCall(location: Location, function: suspend () -> Response<JsonElement>): Location? {
        val responses = try {
            function()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return location
        }

        // Reading the response can also throw, and that case is treated like a failed request, so
        // the input is handed back.
        return try {
            handleLocation(location, responses)
        } catch (e: Exception) {
            location
        }
    }

    private suspend fun safeCall(
        locations: List<Location>,
        function: suspend () -> Response<JsonElement>
    ): List<Location>? {
        val responses = try {
            function()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return locations
        }

        return try {
            handleLocations(locations, responses)
        } catch (e: Exception) {
            locations
        }
    }

    // Returns null when the server accepted the post, otherwise hands the input back.
    private fun handleLocation(location: Location, response: Response<JsonElement>): Location? {
        return when {
            // Retrofit fills errorBody for non-2xx responses, so a rejected post returns the input
            // unchanged.
            response.errorBody() != null -> location
            // Only a successful response with a parsed body counts as accepted. A 2xx response
            // without a body falls through to the else branch and returns the input.
            response.body() != null -> null
            else -> location
        }
    }

    private fun handleLocations(locations: List<Location>, response: Response<JsonElement>): List<Location>? {
        return when {
            response.errorBody() != null -> locations
            response.body() != null -> null
            else -> locations
        }
    }

}
