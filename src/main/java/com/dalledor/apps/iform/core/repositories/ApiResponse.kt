/*
 * Models an API call's outcome as a success with an untyped payload, an error body, or an
 * exception.
 */
package com.dalledor.apps.iform.core.repositories

import okhttp3.ResponseBody

sealed class ApiResponse<out T> {

    data class Success<T>(val data: Any) : ApiResponse<T>()

    data class ApiError<ErrorBody>(val error: ResponseBody) : ApiResponse<ErrorBody>()

    data class Failure(val exception: Exception) : ApiResponse<Nothing>()

}
