package com.dalledor.apps.apisdk

import okhttp3.ResponseBody

/**
 * Result of one call: a parsed body, a server error body, or a thrown exception.
 */
sealed class ApiResponse<out T>{
    class Success<T>(private val data:T):ApiResponse<T>()
    class ApiError(private val error: ResponseBody):ApiResponse<Nothing>()
    class Failure(exception: Exception):ApiResponse<Nothing>()

}
