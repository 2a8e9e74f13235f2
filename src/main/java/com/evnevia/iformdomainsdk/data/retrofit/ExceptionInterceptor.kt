/*
 * Rewraps any IOException from the rest of the chain as an IformApiException that carries the
 * request URL, so a failure reports which endpoint it came from.
 */
package com.evnevia.iformdomainsdk.data.retrofit

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class ExceptionInterceptor() : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url.toString()

        try {
            val response = chain.proceed(chain.request())
            return response
        } catch (exception: IOException) {
            throw IformApiException(exception.message, url)
        }
    }
}
