/*
 * Runs a single sign-on login in a WebView and hands the resulting credentials to the app.
 * onCreate loads the URL passed in the "URL" extra. After each finished page, the client reads
 * that page's cookies, keeps the first three name=value pairs, and captures and URL-decodes the
 * ssoUserName and ssoToken cookies. Once both are held and the current page still carries
 * ssoUserName, they go to the ServerProxy singleton with the SSO flag set and are saved to default
 * preferences. The activity then clears cookies and finishes with RESULT_OK. Backing out with no
 * web history returns to LoginActivity.
 */
package com.dalledor.apps.iform.core.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.LoginActivity;
import com.dalledor.apps.iform.core.util.ZLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class SingleSignOnActivity extends Activity {
    private static String TAG = "SSOHandler";
    private String ssoToken;
    private String ssoUserName;
    private WebView ssoWebView;
    private ServerProxy _sp;

    /**
     * Splits on ';' and keeps at most the first three segments, so "a=1; b=2; c=3; d=4" gives
     * {a=1, b=2, c=3}. With fewer than three segments the map is empty. A segment such as "x=a=b"
     * that does not split into exactly two parts is skipped.
     */
    private HashMap<String, String> formatCookie(String cookie) {
        String[] cookievalue = cookie.split(";");
        HashMap<String,String> cookieMap = new HashMap<String, String>();
        // Only interested in first 3 cookies
        if (cookievalue.length < 3)
            return cookieMap;
        for (int i = 0; i < 3; i++ ) {
            String[] valueKey = cookievalue[i].split("=");
            if (valueKey.length != 2)
                continue;
            cookieMap.put(valueKey[0].trim(), valueKey[1].trim());
        }
        return cookieMap;
    }

    @SuppressWarnings("deprecation")
    public void clearCookies(){
        // On Lollipop and later only session cookies are removed and then flushed to storage. On
        // older releases, all cookies and session cookies are removed through CookieSyncManager.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager.getInstance().removeSessionCookies(null);
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
            CookieManager.getInstance().flush();
            CookieSyncManager.getInstance().stopSync();
            CookieSyncManager.getInstance().sync();
        }else {
            CookieSyncManager syncManager = CookieSyncManager.createInstance(  getApplicationContext() );
            syncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            syncManager.stopSync();
            syncManager.sync();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_webview);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, because extras is dereferenced directly. A
        // missing "URL" key loads the empty string.
        String url = extras.getString("URL", "");

        _sp = ServerProxy.getInstance();
        ZLog.d(TAG, "sso token set = " + (ssoToken != null));
        ssoWebView = (WebView) findViewById(R.id.sso_webview);
        WebSettings webSettings = this.ssoWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(false);
        this.ssoWebView.loadUrl(url);
        ssoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies == null)
                    return;
                HashMap<String,String> cookieMap = formatCookie(cookies);

                String ssoUserNameEncoded, ssoTokenEncoded;
                ssoUserNameEncoded = ssoTokenEncoded = null;
                // The user name is taken only while none is held, so the first one seen sticks.
                // The token, by contrast, is replaced by every page that carries it.
                if (cookieMap.containsKey("ssoUserName") && ssoUserName == null)
                    ssoUserNameEncoded = cookieMap.get("ssoUserName");
                if (cookieMap.containsKey("ssoToken"))
                    ssoTokenEncoded = cookieMap.get("ssoToken");

                if (ssoTokenEncoded != null) {
                    try {
                        // URLDecoder turns %2B into '+' and a bare '+' into a space, so the token
                        // is held and later stored in decoded form.
                        ssoToken = URLDecoder.decode(ssoTokenEncoded, "UTF-8");
                        ZLog.d(TAG, "sso token received");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (ssoUserNameEncoded != null) {
                    try {
                        ssoUserName = URLDecoder.decode(ssoUserNameEncoded, "UTF-8");
                        ZLog.d(TAG, "sso username = " + ssoUserName );
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // Requiring ssoUserName in this page's own cookies means a name and token gathered
                // across pages complete the login only on a page that still carries the name
                // cookie.
                if (cookieMap.containsKey("ssoUserName") && ssoUserName != null && ssoToken != null) {

                    _sp.setSsoFlag(true);
                    _sp.setUsername(ssoUserName);
                    // The SSO token is passed on and stored as the password, alongside the user
                    // name.
                    _sp.setPassword(ssoToken);

                    // Update the preferences with the username and
                    // cookie value
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    ZLog.d(TAG, "ssohandler set username = " + ssoUserName);
                    editor.putString("username", ssoUserName);
                    editor.putString("password", ssoToken);
                    editor.apply();
                    setResult(Activity.RESULT_OK);
                    // Cookies are cleared before the activity closes, so this session's sign-on
                    // cookies are removed from the WebView store.
                    clearCookies();
                    finish();
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String message, String failingUrl) {
                ZLog.d(TAG, "sso error code = " + errorCode + " message = " + message);
            }

            @Override
            // SSL Certificate error handler
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Both dialog buttons call handler.cancel(), so whichever one the user picks, the
                // page with the certificate error is not loaded.
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(SingleSignOnActivity.this);
                errorDialog.setMessage(R.string.invalid_ssl_certificate);
                errorDialog.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                errorDialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                AlertDialog dialog = errorDialog.create();
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ssoWebView.loadUrl(url);
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the WebView fetch every request itself.
                return null;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. Only when there is no history does it open
        // LoginActivity and finish this screen. Other keys get default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.ssoWebView.canGoBack()) {
            this.ssoWebView.goBack();
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(keyCode, event);
        Intent loginActivity = new Intent(this, LoginActivity.class);
        startActivity(loginActivity);
        finish();
        return super.onKeyDown(keyCode, event);
    }
}
