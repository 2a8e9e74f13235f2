package com.dalledor.apps.iform.core.server;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalledor.apps.apisdk.AccessToken;
import com.dalledor.apps.apisdk.ApiCalls;
import com.dalledor.apps.apisdk.ResponseObjects.Element;
import com.dalledor.apps.apisdk.ResponseObjects.LookupHeader;
import com.dalledor.apps.apisdk.ResponseObjects.Page;
import com.dalledor.apps.apisdk.RetrofitClient;
import com.dalledor.apps.iform.core.AccessTokenHelper;
import com.dalledor.apps.iform.core.EMApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import timber.log.Timber;

public class ServerProxyApi {

    private <T> T makeCall(Call<T> call) {
        // The loop body runs once, since i starts at 1. On failure the call is cloned, because an
        // executed Retrofit Call cannot be executed again, and the method then falls through to
        // return null.
        for (int i = 1; i > 0; i--) {
            try {
                Response<T> response = call.execute();
                ResponseBody errorBody = response.errorBody();
                // Only a response without an error body returns its body. Failures are logged with
                // the request URL and the error text.
                if (errorBody == null)
                    return response.body();

                Log.e("ServerProxyApi", "Error calling " + response.raw().request().url());
                Log.e("ServerProxyApi", "error: " + errorBody.string());
                call = call.clone();
            } catch (IOException e) {
                Log.e("ServerProxyApi", e.getMessage(), e);
                call = call.clone();
            }
        }

        return null;
    }

    public void clearAccessToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext());
        // Removing the cached token means the next getAccessToken call fetches a fresh one from
        // the server.
        prefs.edit().remove("access_token").apply();
    }

    public JsonArray deleteMediaFromServer(String access_token, String baseUrl, long formId, long recordId, List<JsonObject> mediaList) {
        Retrofit onTemplateRetrofit = RetrofitClient.getRetrofitClient("https://" + baseUrl);
        ApiCalls apiCalls = onTemplateRetrofit.create(ApiCalls.class);    Timber.e("token" + (access_token != null ? " present" : " missing"));
        return makeCall(apiCalls.deleteMediaFromServer(access_token, recordId, mediaList));
    }

    public AccessToken getAccessToken(String ownTemplateUsername, String ownTemplatePassword,String baseUrl) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext());
        String loadedAccessToken = prefs.getString("access_token", null);
        Long timestamp = System.currentTimeMillis();
        // The cached value is a JSON-serialised AccessToken. A new token is fetched when none is
        // cached, or when the cached one is older than 5*60*1000*9 = 2,700,000 ms (45 minutes)
        // after its receive time. For example, a token received at time t is reused at t+44 min
        // and replaced at t+46 min. This method does not itself write the fetched token to
        // preferences.
        if(loadedAccessToken == null){
            return new AccessTokenHelper().getAccessTokenFromServer(ownTemplateUsername,ownTemplatePassword,baseUrl);
        }else {
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject  = jsonParser.parse(loadedAccessToken).getAsJsonObject();
        Gson gson = new Gson();
        AccessToken accessToken = gson.fromJson(jsonObject, AccessToken.class);
            if(timestamp > (accessToken.getTimeReceived() + ((5*60*1000)*9))){
               return new AccessTokenHelper().getAccessTokenFromServer(ownTemplateUsername,ownTemplatePassword,baseUrl);
            } else {
                return accessToken;
            }}

    }

    public List<Element> getElementDynamicAttributesForPage(String access_token, String baseUrl, long formId, long recordId) {
        List<Element> elementList = new ArrayList<>();
        Retrofit onTemplateRetrofit = RetrofitClient.getRetrofitClient("https://" + baseUrl);
        ApiCalls apiCalls = onTemplateRetrofit.create(ApiCalls.class);
        return makeCall(apiCalls.getElementsForPage(access_token,formId, recordId, "dynamic_attributes"));
    }

    public LookupHeader getLookupHeader(String access_token, String baseUrl, long formId, long recordId, String modified, String modifiedRecords,String modifiedRecordsLess) {
        Retrofit onTemplateRetrofit = RetrofitClient.getRetrofitClient("https://" + baseUrl);
        ApiCalls apiCalls = onTemplateRetrofit.create(ApiCalls.class);
        // Builds the filter selector with each value wrapped in double quotes. For example,
        // modified "M" with counts "3" and "5" gives
        // modified_date(="M"),count_equal_mod_date(="3"),count_equal_less_mod_date(="5").
        return makeCall(apiCalls.getLookupHeaderForPage(access_token, formId, recordId, "modified_date(=\"" + modified + "\"),count_equal_mod_date(=\"" + modifiedRecords + "\"),count_equal_less_mod_date(=\"" + modifiedRecordsLess + "\")"));
    }

    public Page getPage(String access_token, String baseUrl, long formId, long recordId) {
        Retrofit onTemplateRetrofit = RetrofitClient.getRetrofitClient("https://" + baseUrl);
        ApiCalls apiCalls = onTemplateRetrofit.create(ApiCalls.class);
        return makeCall(apiCalls.getPage(access_token, formId, recordId));
    }
}
