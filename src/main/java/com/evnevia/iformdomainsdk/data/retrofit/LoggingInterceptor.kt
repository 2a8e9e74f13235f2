/*
 * Writes a request line before the call and, after it, a response line with a timestamp, the
 * decoded URL, the success flag and the full body. Both lines are written only when
 * ApiLogUtility.shouldLog accepts the Retrofit method behind the request. A network IOException is
 * rethrown as an IformApiException carrying the URL.
 */
package com.evnevia.iformdomainsdk.data.retrofit

import com.evnevia.iformdomainsdk.domain.ApiLogUtility
import com.evnevia.iformdomainsdk.domain.ApiLogger
import com.evnevia.iformdomainsdk.domain.logging.LogMessageGenerator

import java.io.IOException
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import retrofit2.Invocation

/**
 * Logs request and response information.
 */
class LoggingInterceptor(private val apiLogger: ApiLogger) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Retrofit tags each request it builds with its Invocation; requests built elsewhere carry
        // none, so method is null.
        val method = request.tag(Invocation::class.java)
        val url = chain.request().url.toString()

        if (ApiLogUtility.shouldLog(method?.method())) {
            apiLogger.log(LogMessageGenerator.createMessage(url, method))
        }

        try {
            val response = chain.proceed(request)
            val copyResponse = response.newBuilder().build()
            if (ApiLogUtility.shouldLog(method?.method())) {
                val now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                val decodedUrl = URLDecoder.decode(url, "UTF-8")
                // peekBody copies up to Long.MAX_VALUE bytes without consuming the body, so the
                // response returned below can still be read by the caller.
                apiLogger.log("response--" + now + "-url=" + decodedUrl + "-success=" + copyResponse.isSuccessful + "-body=" + copyResponse.peekBody(Long.MAX_VALUE).string())
            }
            return response
        } catch (exception: IOException) {
            throw IformApiException(exception.message, url)
        }
    }
}
