/*
 * OkHttp interceptor that answers locally with an error response when the given status reports no
 * connection.
 */
package com.evnevia.heartbeatsdk

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

class NetworkConnectionInterceptor(private val status: NetworkStatus) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Connected requests go on to the next stage unchanged.
        if (status.isConnected) {
            val builder = chain.request().newBuilder()

            return chain.proceed(builder.build())
        } else {
            val body = ResponseBody.create(
                "text/plain".toMediaTypeOrNull(),
                "Network Error"
            )

            // Offline requests never reach the network; the caller gets a made-up 500 response
            // whose message and plain-text body are both "Network Error".
            return Response.Builder()
                .code(500)
                .message("Network Error")
                .protocol(Protocol.HTTP_1_1)
                .request(chain.request())
                .body(body)
                .build()
        }
    }
}
