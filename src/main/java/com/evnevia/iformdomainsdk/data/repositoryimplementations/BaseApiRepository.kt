/*
 * Turns Retrofit calls into ApiResponse values for subclasses. safeCall runs the call and maps any
 * thrown exception except cancellation to Failure, then hands real responses to handleApiCall for
 * classification.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations

import com.evnevia.iformdomainsdk.data.retrofit.IformApiException
import com.evnevia.iformdomainsdk.domain.repository.ApiResponse
import retrofit2.Response
import kotlin.coroutines.cancellation.CancellationException

abstract class BaseApiRepository {

    private fun <T> handleApiCall(response: Response<T>): ApiResponse<T> {
        val requestUrl = response.raw().request.url.toString()
        return when {
            // Checked first, so any response with an error body is ApiError, and Retrofit sets one
            // for non-2xx statuses. A 2xx with a null body, such as a 204, falls through to
            // Failure.
            response.errorBody() != null -> {
                ApiResponse.ApiError(response)
            }
            response.body() != null -> {
                ApiResponse.Success(response)
            }
            else -> {
                ApiResponse.Failure(
                    exception = Exception("No Response Body"),
                    url = requestUrl
                )
            }
        }
    }

    suspend fun <T> safeCall(call: suspend () -> Response<T>): ApiResponse<T> {
        return try {
            handleApiCall<T>(call())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            when (e) {
                is IformApiException -> {
                    ApiResponse.Failure(
                        exception = e,
                        url = e.url
                    )
                }
                else -> ApiResponse.Failure(exception = e)
            }

        }
    }
}
