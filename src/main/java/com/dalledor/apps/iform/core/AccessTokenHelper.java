/*
 * Exchanges a username and password for an access token through the API client's password grant
 * over HTTPS. It then stamps the token with the local receive time and stores it as JSON in the
 * default shared preferences under access_token. The caller gets the token, or null after an error
 * response, an empty body or an IOException. The call runs synchronously, so it must not run on
 * the main thread.
 */
package com.dalledor.apps.iform.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.dalledor.apps.apisdk.AccessToken;
import com.dalledor.apps.apisdk.ApiCalls;
import com.dalledor.apps.apisdk.RetrofitClient;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AccessTokenHelper {

    public AccessToken getAccessTokenFromServer(String server, String username, String password) {
        AccessToken token = null;

        Retrofit retrofit = RetrofitClient.getRetrofitClient("https://" + server);
        ApiCalls webInterface = retrofit.create(ApiCalls.class);

        // Only the username is trimmed; the password is sent exactly as given.
        Call<AccessToken> tokenCall = webInterface.getAccessToken("password",
                "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET",
                username.trim(),
                password);

        // A failed call is cloned so it can be executed again on the next attempt
        int retryCount = 1;
        // retryCount starts at 1 and is decremented at the top of every pass, so the body runs
        // once.
        while (retryCount > 0) {
            try {
                retryCount--;
                Response<AccessToken> response = tokenCall.execute();
                ResponseBody errorBody = response.errorBody();
                if (errorBody == null) {
                    // A successful status with an empty body leaves token null, and the loop still
                    // ends because retryCount is already 0.
                    token = response.body();
                    if (token != null) {
                        long currentTime = System.currentTimeMillis();
                        Gson gson = new Gson();
                        // Set before serializing, so the stored JSON carries the receive time in
                        // epoch milliseconds.
                        token.setTimeReceived(currentTime);
                        String helperStr = gson.toJson(token);
                        SharedPreferences app_pref = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().getApplicationContext());
                        // apply writes asynchronously, so the token can be returned before the
                        // preference reaches disk.
                        app_pref.edit().putString("access_token", helperStr).apply();
                        break;
                    }
                } else {
                    Log.e("AccessTokenHelper", "Error calling " + response.raw().request().url());
                    // string() reads and closes the error body, so it can be read only once.
                    Log.e("AccessTokenHelper", "Error getting access token: " + errorBody.string());
                    tokenCall = tokenCall.clone();
                }
            } catch (IOException ex) {
                Log.e("AccessTokenHelper", ex.getMessage());
                tokenCall = tokenCall.clone();
            }
        }
        return token;
    }
}
