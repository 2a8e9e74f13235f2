/*
 * Holds a network call's outcome: parsed data, an error response body, or a thrown exception.
 */
package com.dalledor.apps.apisdk

import okhttp3.ResponseBody

sealed class ApiResponse<out T>{
    class Success<T>(val data:T):ApiResponse<T>()
    class ApiError(val error: ResponseBody):ApiResponse<Nothing>()
    class Failure(val exception: Exception):ApiResponse<Nothing>()

}
