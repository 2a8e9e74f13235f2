/*
 * Builds failed Retrofit responses and exceptions by hand and checks what toLocalResponse turns
 * them into: a LocalResponse.Failure with a message, an error code, the request URL and the HTTP
 * status. apiError wraps a status and a body in ApiResponse.ApiError. The last test feeds
 * exceptions through ApiResponse.Failure, where there is no status.
 */
package com.evnevia.iformdomainsdk.domain.repository

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Response

/**
 * How a server error body or a failed call becomes the message and code the app acts on.
 */
class ApiResponseErrorMappingTest {

    /**
     * The URL is set on the request and comes back unchanged as the failure's URL in every case
     * here.
     */
    private val url = "https://forms.test/exzact/api/oauth/token"

    /**
     * okhttp's Response.Builder needs a code, message, protocol and request before build();
     * Retrofit's Response.error then pairs the raw response with a JSON body, and the cast fails
     * the test if the mapping gives anything other than a Failure.
     */
    private fun apiError(code: Int, body: String): LocalResponse.Failure {
        val raw = okhttp3.Response.Builder().code(code).message("error").protocol(Protocol.HTTP_1_1)
            .request(Request.Builder().url(url).build()).build()
        val response = Response.error<Any>(body.toResponseBody("application/json".toMediaType()), raw)
        return ApiResponse.ApiError(response).toLocalResponse() as LocalResponse.Failure
    }

    @Test
    fun errorDescriptionsMapToTheLoginCodes() {
        // All cases use status 401 and differ only in error_description, so the code is chosen
        // from that text; a description that matches none of the others gives UNKNOWN.
        val cases = mapOf(
            "SSO Authentication required" to LocalResponse.Failure.SSO_AUTH_REQUIRED,
            "Account is locked" to LocalResponse.Failure.LOCKED_ACCOUNT,
            "Error: Invalid username/password combination." to LocalResponse.Failure.INVALID_USERNAME_PASSWORD,
            "Client is not allowed" to LocalResponse.Failure.UNKNOWN
        )
        cases.forEach { (description, code) ->
            val failure = apiError(401, """{"error":"invalid_grant","error_description":"$description"}""")
            // The description itself becomes the failure's message.
            assertEquals(LocalResponse.Failure(description, code, url, 401), failure)
        }
    }

    @Test
    fun anErrorMessageEndingInALabelAndNumberGivesThatNumber() {
        assertEquals(-900, apiError(403, """{"error_message":"Device is wiped. Please confirm. Code: -900"}""").errorCode)
        // Both messages end in the same number, yet only the first keeps it, so the text before
        // the number decides whether that number is used.
        assertEquals(-2000, apiError(403, """{"error_message":"No such page. Code: -900"}""").errorCode)
    }

    @Test
    fun arraysAreJoinedAndOtherBodiesBecomeTheMessage() {
        // The error_message and error_description entries of an array body are joined with a
        // newline, in array order.
        val joined = apiError(400, """[{"error_message":"Label is required"},{"error_description":"Name is too long"}]""")
        assertEquals("Label is required\nName is too long", joined.message)
        // A body that is not JSON becomes the message unchanged.
        assertEquals(LocalResponse.Failure("Bad Gateway", -2000, url, 502), apiError(502, "Bad Gateway"))
        // The body text "Network Error" maps to NETWORK_ERROR even with status 500.
        assertEquals(LocalResponse.Failure("Network Error", LocalResponse.Failure.NETWORK_ERROR, url, 500),
            apiError(500, "Network Error"))
    }

    @Test
    fun exceptionsMapToTimeoutOrUnknownWithoutAnHttpStatus() {
        // A thrown exception carries no HTTP status, so the failure gets -1 and the exception's
        // message; InterruptedIOException gives TIMEOUT, while a plain IOException gives UNKNOWN.
        assertEquals(LocalResponse.Failure("timeout", LocalResponse.Failure.TIMEOUT, url, -1),
            ApiResponse.Failure<Any>(java.io.InterruptedIOException("timeout"), url).toLocalResponse())
        assertEquals(LocalResponse.Failure("Connection reset", LocalResponse.Failure.UNKNOWN, url, -1),
            ApiResponse.Failure<Any>(java.io.IOException("Connection reset"), url).toLocalResponse())
    }
}
