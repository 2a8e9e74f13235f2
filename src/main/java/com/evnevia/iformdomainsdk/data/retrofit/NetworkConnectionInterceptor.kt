/*
 * When NetworkStatus reports no connection, the chain is cut short with a locally built 500
 * response whose message and plain-text body are Network Error. Callers then see an unsuccessful
 * Response rather than an exception, and no request leaves the device.
 */
package com.evnevia.iformdomainsdk.data.retrofit

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class NetworkConnectionInterceptor(private val status: NetworkStatus) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return if (status.isConnected) {
            val builder: Request.Builder = chain.request().newBuilder()
            val response = chain.proceed(builder.build())
            response
        } else {
            val responseBody =
                ResponseBody.create("text/plain".toMediaTypeOrNull(), "Network Error")
            Response.Builder()
                .code(500)
                .message("Network Error")
                .protocol(Protocol.HTTP_1_1)
                .request(chain.request())
                .body(responseBody)
                .build()
        }
    }
}
