package com.dalledor.apps.iform.core.util.api;

import android.content.Context;

import com.dalledor.apps.iform.core.R;

import java.net.HttpURLConnection;

public class OAuth2Client {
	private Context mContext = null;
	private OAuth2AccessToken mAccessToken = null;
	private OnAccessTokenExpiresListener mAccessTokenExpiresListener = null;
	
	@SuppressWarnings("serial")
	public static class AccessTokenRefreshException extends Exception {
		public AccessTokenRefreshException(Context context) {
			super(context.getResources().getString(R.string.media_error_refresh_access_token));
		}
	}
	
	public static class OAuth2AccessToken {
		private String mAccessToken = null;
		private long mAccessTokenExpirationTime = -1;
		
		public OAuth2AccessToken(String token, long expiresIn) {
			mAccessToken = token;
			if (expiresIn != -1) {
				long currentTime = System.currentTimeMillis() / 1000;
				mAccessTokenExpirationTime = currentTime + expiresIn;
			}
		}
		
		public String getAccessToken() {
			return mAccessToken;
		}
        
        /**
         * Check if the access token is still valid. After the access
         * token is expired, a new access token is requested from the
         * listener.
         * 
         * @return <code>true</code> if the token is valid; <code>false</code>
         * if the token is expired.
         */
        public boolean isAccessTokenValid() {
        	if ((mAccessTokenExpirationTime == -1) ||
        		(System.currentTimeMillis() / 1000 < (mAccessTokenExpirationTime - 100))) {
        		return true;
        	}
        	return false;
        }
		
		@Override
		public String toString() {
			return mAccessToken;
		}
	}
	
    public interface OnAccessTokenExpiresListener {
    	// Callback listener when the access token is expired.
        // This interface should return the OAuth access token.
        // The <code>OAuth2Client</code> will add the access token to
        // the HTTP header of each request.
        OAuth2AccessToken onAccessTokenExpires();
    }
    
    public OAuth2Client(Context context, OnAccessTokenExpiresListener listener) {
    	mContext = context;
    	mAccessTokenExpiresListener = listener;
    }
    
    public void addAuthorization(HttpURLConnection connection) throws AccessTokenRefreshException {
    	if ((mAccessToken == null) || (!mAccessToken.isAccessTokenValid())) {
    		mAccessToken = mAccessTokenExpiresListener.onAccessTokenExpires();
    		if (mAccessToken == null) {
    			throw new AccessTokenRefreshException(mContext);
    		}
    	}
    	connection.setRequestProperty("Authorization", "Bearer " + mAccessToken.getAccessToken());
    }
}
