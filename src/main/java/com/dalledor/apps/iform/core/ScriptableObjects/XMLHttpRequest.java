/*
 * Lets scripts send HTTP or HTTPS requests through HttpURLConnection in an XMLHttpRequest-like
 * style. open creates and configures a connection for the URL's protocol and keeps it in one of
 * two fields, chosen by mIsHttps. setRequestHeader and send then use that same connection, so open
 * must be called first. send performs the request on a worker thread, waits for it to finish and
 * stores the body for responseText.
 */
package com.dalledor.apps.iform.core.ScriptableObjects;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Java script object implementing XMLHttpRequest to allow sending HTTP requests
 *
 */
public class XMLHttpRequest extends ScriptableObject {
    private static final long serialVersionUID = 2132823489286588L;
    private static final String TAG = "XMLHttpRequest";
    private HttpsURLConnection mHttpsURLConnection;
    private HttpURLConnection mHttpURLConnection;
    /**
     * Chooses which connection field the other methods use; each open call sets it again.
     */
    private boolean mIsHttps = false;
    private String response;

    /**
     * Also treats the text "undefined" as absent, since an undefined script argument reaches a
     * String parameter as that text.
     */
    private static boolean isSet(String value) {
        return value != null && value.length() > 0 && !"undefined".equals(value);
    }

    @JSFunction
    public void open(String method, String url, boolean async, String userID, String password) {
        try {
            URL mURL = new URL(url);
            mIsHttps = "https".equals(mURL.getProtocol());
            if (mIsHttps) {
                mHttpsURLConnection = (HttpsURLConnection) mURL.openConnection();
                mHttpsURLConnection.setRequestMethod(method);
            } else {
                mHttpURLConnection = (HttpURLConnection) mURL.openConnection();
                mHttpURLConnection.setRequestMethod(method);
            }
            if (isSet(userID)) {
                HttpURLConnection connection = mIsHttps ? mHttpsURLConnection : mHttpURLConnection;
                // A missing password gives "user:", which is Base64-encoded without line breaks as
                // the HTTP Basic credentials.
                String credentials = userID + ":" + (isSet(password) ? password : "");
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
            // Only a bad URL is raised to the script as an error; protocol and I/O failures are
            // just logged and the script continues.
            throw Context.reportRuntimeError(e.toString());
        } catch (ProtocolException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @JSGetter("responseText")
    public String responseText() {
        Log.d(TAG, "responseText: " + response);
        return response;
    }

    @JSFunction
    public void send(String parameters) {
        // Cleared first, so a failed request leaves responseText null rather than holding the
        // previous response.
        response = null;
        // Network access runs on a separate thread; the caller waits for it to finish
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader bufferedReader = null;
                try {
                    HttpURLConnection connection = mIsHttps ? mHttpsURLConnection : mHttpURLConnection;
                    String method = connection.getRequestMethod();
                    // A body is written only when parameters are set and the method is not GET or
                    // HEAD; setDoOutput must come before getOutputStream.
                    if (isSet(parameters) && !"GET".equals(method) && !"HEAD".equals(method)) {
                        connection.setDoOutput(true);
                        OutputStream output = connection.getOutputStream();
                        try {
                            output.write(parameters.getBytes("UTF-8"));
                        } finally {
                            output.close();
                        }
                    }
                    InputStream input = null;
                    if (mIsHttps) {
                        input = mHttpsURLConnection.getInputStream();
                    } else {
                        input = mHttpURLConnection.getInputStream();
                    }
                    InputStreamReader inputStreamReader = new InputStreamReader(input);
                    bufferedReader = new BufferedReader(inputStreamReader);

                    StringBuilder builder =
                            new StringBuilder();
                    String inString = "";
                    // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
                    while ((inString = bufferedReader.readLine()) != null) {
                        builder.append(inString);
                    }
                    response = builder.toString();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                    // The HTTPS connection is disconnected whenever one exists; the plain one only
                    // after an HTTP request.
                    if (mHttpsURLConnection != null) {
                        mHttpsURLConnection.disconnect();
                    }
                    if (!mIsHttps && mHttpURLConnection != null) {
                        mHttpURLConnection.disconnect();
                    }
                }
            }
        });
        t.start();
        try {
            // Android throws NetworkOnMainThreadException for network use on the main thread. join
            // makes send block the calling script until the worker ends, so responseText is ready
            // when send returns. If the wait is interrupted, that is only logged and the response
            // may still be null.
            t.join();
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @JSFunction("setRequestHeader")
    public void setRequestHeader(String headerName, String headerValue) {
        // Must come after open, which sets the connection, and before send, because request
        // properties cannot change once a connection is made.
        if (mIsHttps) {
            mHttpsURLConnection.setRequestProperty(headerName, headerValue);
        } else {
            mHttpURLConnection.setRequestProperty(headerName, headerValue);
        }
    }

    @Override
    public String getClassName() {
        return TAG;
    }
}
