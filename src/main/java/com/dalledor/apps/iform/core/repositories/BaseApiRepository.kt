/*
 * Turns a raw Retrofit Response or a caught Exception into an ApiResponse for the repositories
 * that extend this class.
 */
package com.dalledor.apps.iform.core.repositories

import retrofit2.Response
import timber.log.Timber

abstract class BaseApiRepository {

    fun <T> handleApiResponse(response: Any): ApiResponse<T> {

        when (response) {
            is Response<*> -> {
                // An error body wins, so such a response becomes ApiError before its body is
                // checked; a response with neither body becomes Failure.
                response.errorBody()?.let { errorBody ->

                    Timber.d("error: %s", response.code())

                    return ApiResponse.ApiError(errorBody)
                }

                response.body()?.let {
                    return ApiResponse.Success(it)
                }

                return ApiResponse.Failure(Exception("No Response Body"))
            }
            is Exception -> {
                Timber.d(response)

                return ApiResponse.Failure(response)
            }
            else -> {
                throw Exception("Not Handled")
            }
        }
    }
}
