/*
 * Lets requests through when status.isConnected is true, and otherwise answers them locally with a
 * code-500 plain-text response without using the network. Through Retrofit, that code puts the
 * body in errorBody, so safeCall returns ApiError rather than Failure.
 */
package com.dalledor.apps.apisdk

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.ResponseBody

class NetworkConnectionInterceptor(private val status: NetworkStatus) : Interceptor {


    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {

        if (status.isConnected) {
            val builder = chain.request().newBuilder()
            val response = chain.proceed(builder.build())
            return response
        } else {
            return createOverrideResponse(chain)
        }
    }

    /**
     * Request, protocol, code and message are all set because OkHttp's Response.Builder.build()
     * rejects a response that lacks any of them.
     */
    private fun createOverrideResponse(chain: Interceptor.Chain):okhttp3.Response{
        val response = okhttp3.Response.Builder()
            .code(500)
            .message("Network Error")
            .protocol(okhttp3.Protocol.HTTP_1_1)
            .request(chain.request())
            .body(walkaround("Network Error"))
        return response.build()
    }

    private fun walkaround(string: String): ResponseBody?{
        return ResponseBody.create(
            "text/plain".toMediaTypeOrNull(),
            string)
    }

}
