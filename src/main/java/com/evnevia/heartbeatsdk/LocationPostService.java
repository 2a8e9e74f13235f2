/*
 * A Retrofit service with two POST calls, one sending a single Location and one a list as the
 * body, each to a URL passed per call through @Url. Both are suspend-style and resume with a
 * Response wrapping a Gson JsonElement.
 */
package com.evnevia.heartbeatsdk;

import com.google.gson.JsonElement;

import java.util.List;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface LocationPostService {

    @POST
    Object postLocation(@Url String url, @Body Location location, Continuation<? super Response<JsonElement>> continuation);

    @POST
    Object postLocations(@Url String url, @Body List<Location> locations, Continuation<? super Response<JsonElement>> continuation);
}
