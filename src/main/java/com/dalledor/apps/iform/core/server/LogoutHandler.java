/*
 * Background task that does no work; doInBackground always returns true.
 */
package com.dalledor.apps.iform.core.server;

import android.os.AsyncTask;

public class LogoutHandler extends AsyncTask<Object, String, Boolean> {

	@Override
	protected Boolean doInBackground(Object... params) {
		return true;
	}
}
