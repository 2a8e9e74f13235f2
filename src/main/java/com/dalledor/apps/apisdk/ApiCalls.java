package com.dalledor.apps.apisdk;

import com.dalledor.apps.apisdk.ResponseObjects.Element;
import com.dalledor.apps.apisdk.ResponseObjects.LookupHeader;
import com.dalledor.apps.apisdk.ResponseObjects.Page;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Blocking Retrofit service of the older API paths; the Authorization header value is passed in
 * whole ("Bearer ...").
 */
public interface ApiCalls {

    @FormUrlEncoded
    @POST("oauth/token")
    Call<AccessToken> getAccessToken(@Field("grant_type") String grantType,
                                     @Field("client_id") String clientId,
                                     @Field("client_secret") String clientSecret,
                                     @Field("username") String username,
                                     @Field("password") String password);

    @GET("v70/profiles/{profile_id}/pages/{page_id}")
    Call<Page> getPage(@Header("Authorization") String authorization,
                       @Path("profile_id") long profileId,
                       @Path("page_id") long pageId);

    @GET("v70/profiles/{profile_id}/pages/{page_id}/elements")
    Call<List<Element>> getElementsForPage(@Header("Authorization") String authorization,
                                           @Path("profile_id") long profileId,
                                           @Path("page_id") long pageId,
                                           @Query("fields") String fields);

    @GET("v70/profiles/{profile_id}/pages/{page_id}/lookup_header")
    Call<LookupHeader> getLookupHeaderForPage(@Header("Authorization") String authorization,
                                              @Path("profile_id") long profileId,
                                              @Path("page_id") long pageId,
                                              @Query("fields") String fields);

    @HTTP(method = "DELETE", path = "v70/profiles/self/pages/{page_id}/media_upload", hasBody = true)
    Call<JsonArray> deleteMediaFromServer(@Header("Authorization") String authorization,
                                          @Path("page_id") long pageId,
                                          @Body List<JsonObject> mediaList);
}
