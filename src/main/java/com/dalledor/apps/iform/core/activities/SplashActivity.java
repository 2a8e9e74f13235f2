/*
 * Forwards straight to the login screen, copying any extras and data URI from the launching
 * intent, then finishes so the splash does not stay on the back stack.
 */
package com.dalledor.apps.iform.core.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalledor.apps.iform.core.R;

public class SplashActivity extends Activity {

	private Context mContext;
	/**
	 * Set to true after startApp in onCreate. It is static and package-visible, so it stays true
	 * for the rest of the process.
	 */
	static boolean sIsInitialized = false;

	private void startApp() {
		Intent intent = new Intent(mContext, LoginActivity.class);
		
		Intent previousIntent = getIntent();
		if (previousIntent != null) {
			if (previousIntent.getExtras() != null) {
				intent.putExtras(previousIntent.getExtras());
			}
			
			if (previousIntent.getData() != null) {
				intent.setData(previousIntent.getData());
			}
		}
		

		startActivity(intent);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean SsoEnabled = getResources().getBoolean(R.bool.prefs_sso_flag);
		mContext = this;

		startApp();
		
		sIsInitialized = true;

	}

}
