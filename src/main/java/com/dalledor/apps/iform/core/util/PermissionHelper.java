/*
 * Checks a configured set of runtime permissions for an activity and asks the system for any that
 * are missing. The chained setters supply the activity, the permission names and an optional
 * callback before checkPermission runs. The callback hears onRequest when a system request was
 * sent, which uses request code 0, or onGranted when nothing was missing. The user's answer goes
 * to the activity, not to this class.
 */
package com.dalledor.apps.iform.core.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

public class PermissionHelper {
    private String[] mPermissions;

    private Activity mActivity;
    private PermissionCheckCallback mCallback;

    public void checkPermission() {
        // Without permissions or an activity the check does nothing, and no callback fires.
        if (mPermissions == null || mActivity == null) return;

        List<String> request_list = new LinkedList<String>();
        for (String perm : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, perm) != PackageManager.PERMISSION_GRANTED) {
                request_list.add(perm);
            }
        }

        String[] requests = request_list.toArray(new String[request_list.size()]);
        // The request covers only the missing permissions. An empty permission array counts as all
        // granted.
        if (requests.length > 0) {
            ActivityCompat.requestPermissions(mActivity, requests, 0);

            if (mCallback != null) mCallback.onRequest();
        } else {
            if (mCallback != null) mCallback.onGranted();
        }
    }

    public boolean isPermissionGrant(String permission) {
        // Needs setActivity to have been called first.
        return ContextCompat.checkSelfPermission(mActivity, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public PermissionHelper setActivity(Activity activity) {
        this.mActivity = activity;
        return this;
    }

    public PermissionHelper setCallback(PermissionCheckCallback callback) {
        this.mCallback = callback;
        return this;
    }

    public PermissionHelper setPermissions(String[] permissions) {
        this.mPermissions = permissions;
        return this;
    }

    public interface PermissionCheckCallback {
        void onRequest();
        void onGranted();
    }
}
