/*
 * Keeps at most one loading dialog per helper: showLoadingDialog first dismisses any earlier
 * dialog, so repeated calls never stack. The dialog is indeterminate and cannot be cancelled by
 * the user.
 */
package com.dalledor.apps.iform.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

/**
 * Shows a loading dialog and error messages for an activity; the error dialog may be requested
 * from any thread.
 */
public class UIHelper {

    private final Activity mActivity;
    private ProgressDialog mLoadingDialog;

    public UIHelper(Activity activity) {
        mActivity = activity;
    }

    public void showLoadingDialog(String message) {
        dismissLoadingDialog();
        mLoadingDialog = ProgressDialog.show(mActivity, null, message, true, false);
    }

    public void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mLoadingDialog = null;
    }

    public void showErrorDialogOnGuiThread(final String message) {
        // runOnUiThread runs the builder at once when called on the UI thread and otherwise posts
        // it to that thread.
        mActivity.runOnUiThread(() -> new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }
}
