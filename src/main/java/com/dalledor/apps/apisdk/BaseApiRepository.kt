package com.dalledor.apps.apisdk

import retrofit2.Response
import kotlin.coroutines.cancellation.CancellationException

abstract class BaseApiRepository{

    /**
     * The error body is checked first, so any non-2xx reply becomes ApiError even when a body
     * exists.
     */
    private fun <T> handleApiResponse(response: Response<T>):ApiResponse<T>{
        response.errorBody()?.let {
            return ApiResponse.ApiError(it)
        }?: response.body()?.let {
            return ApiResponse.Success(it)
        }?: return ApiResponse.Failure(Exception("No Response Body"))
    }
    /**
     * Any exception from the call, other than cancellation, is returned as Failure instead of propagating to the caller.
     */
    suspend fun <T> safeCall(function:suspend ()->Response<T>):ApiResponse<T>{
        try {
            return handleApiResponse(function.invoke())
        }catch (e: CancellationException){
            throw e
        }catch (e: Exception){
            return ApiResponse.Failure(e)
        }
    }

}
