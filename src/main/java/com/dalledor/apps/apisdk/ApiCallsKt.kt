package com.dalledor.apps.apisdk

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * Suspending Retrofit service of the older API paths.
 */
interface ApiCallsKt {

    @FormUrlEncoded
    @POST("oauth/token")
    suspend fun getAccessToken(
        @Field("grant_type") grantType: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("username") username: String,
        @Field("password") password: String
    ): Response<AccessToken>

    @GET("v70/profiles/self/optionlists/{optionlist_id}/dependencies")
    suspend fun getOptionListDependencies(
        @Header("Authorization") authorization: String,
        @Path("optionlist_id") optionListId: Long
    ): Response<JsonArray>

    /** Posts to a full URL outside the API base. */
    @POST
    suspend fun postFeedback(@Url url: String, @Body data: JsonElement): Response<String>
}
