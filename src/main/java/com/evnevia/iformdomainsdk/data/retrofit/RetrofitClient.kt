/*
 * Builds and caches the HTTP stack for API calls. One lazily built OkHttpClient is shared by every
 * Retrofit instance, and the Retrofit is rebuilt only when the requested base URL changes. Call
 * setNetworkStatus and setLogger before the first getHttpClient call, because the client's
 * interceptors capture those values when it is built.
 */
package com.evnevia.iformdomainsdk.data.retrofit

import com.evnevia.iformdomainsdk.domain.ApiLogger
import com.evnevia.iformdomainsdk.domain.ApiLoggerImpl
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitClient {
    private var apiLogger: ApiLogger = ApiLoggerImpl
    private var sNetworkStatus: NetworkStatus? = null
    private var sRetrofitClient: Retrofit? = null
    @Volatile
    private var okHttpClient: OkHttpClient? = null
    const val BASE_API = "/exzact/api/"
    const val API_LEVEL = "v70"
    fun cancelCalls() {
        // Cancels queued and running calls on the shared client, and does nothing if the client
        // was never built.
        okHttpClient?.dispatcher?.cancelAll()
    }

    /**
     * The lock and the volatile field together make concurrent first calls build only one client.
     */
    @Synchronized
    fun getHttpClient(): OkHttpClient {
        if (okHttpClient == null) {
            val interceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            }
            okHttpClient = OkHttpClient.Builder().apply {
                // This throws if no non-null network status was set before the first build.
                addInterceptor(NetworkConnectionInterceptor(sNetworkStatus!!))
                addInterceptor(LoggingInterceptor(apiLogger))
                addInterceptor(interceptor)
                // The whole call is capped at 180 seconds, while zero leaves connect, write and
                // read without their own limits.
                callTimeout(180, TimeUnit.SECONDS)
                connectTimeout(0, TimeUnit.SECONDS)
                writeTimeout(0, TimeUnit.SECONDS)
                readTimeout(0, TimeUnit.SECONDS)
            }
                .build()
        }
        return okHttpClient!!
    }

    fun getRetrofitClient(baseUrl: String): Retrofit {
        val base = "$baseUrl$BASE_API"
        // Reuse the cached client only while the base URL is unchanged
        if (sRetrofitClient != null && sRetrofitClient!!.baseUrl().toString() == base) {
            return sRetrofitClient!!
        }
        sRetrofitClient =
            Retrofit.Builder()
                .baseUrl(base)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getHttpClient())
                .build()
        return sRetrofitClient!!
    }

    fun setLogger(apiLogger: ApiLogger) {
        // A client that is already built keeps the logger it captured.
        this.apiLogger = apiLogger
    }

    fun setNetworkStatus(networkStatus: NetworkStatus?) {
        sNetworkStatus = networkStatus
    }
}
