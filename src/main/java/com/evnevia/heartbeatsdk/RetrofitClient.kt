/*
 * Builds one shared Retrofit instance on first use, with Gson conversion and the connectivity
 * interceptor.
 */
package com.evnevia.heartbeatsdk

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private var client: Retrofit? = null

    private var networkStatus: NetworkStatus? = null

    /**
     * setNetworkStatus must run before the first call here, because the interceptor needs a
     * non-null status; a status set after the client is built does not reach it.
     */
    fun getClient(): Retrofit {
        if (this.client == null) {
            val client = OkHttpClient.Builder()
            client.addInterceptor(NetworkConnectionInterceptor(networkStatus!!))

            this.client = Retrofit.Builder()
                .baseUrl("https://localhost")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build())
                .build()
        }
        return this.client!!
    }

    fun setNetworkStatus(networkStatus: NetworkStatus) {
        this.networkStatus = networkStatus
    }
}
