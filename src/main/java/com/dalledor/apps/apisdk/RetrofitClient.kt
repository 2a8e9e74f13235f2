package com.dalledor.apps.apisdk

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * One Retrofit instance per base URL ("https://" + server name), under the API's fixed prefix,
 * with the connectivity interceptor in front.
 */
object RetrofitClient {

    const val BASE_API = "/exzact/api/"

    private var networkStatus: NetworkStatus? = null
    private var retrofit: Retrofit? = null

    /**
     * setNetworkStatus must run first: the interceptor needs a non-null status.
     */
    @JvmStatic
    fun getRetrofitClient(baseUrl: String): Retrofit {
        val base = "$baseUrl$BASE_API"
        retrofit?.let { if (it.baseUrl().toString() == base) return it }
        val client = OkHttpClient.Builder()
            .addInterceptor(NetworkConnectionInterceptor(networkStatus!!))
            .build()
        return Retrofit.Builder()
            .baseUrl(base)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .also { retrofit = it }
    }

    @JvmStatic
    fun setNetworkStatus(networkStatus: NetworkStatus) {
        this.networkStatus = networkStatus
    }
}
