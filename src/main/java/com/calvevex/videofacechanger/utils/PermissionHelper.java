/*
 * Runs the runtime permission check for one activity, one permission set and one request code.
 * checkPermissions calls back right away only when every permission is already granted. Otherwise
 * it requests the set and returns, and the activity's permission result handler must act on that
 * request code.
 */
package com.calvevex.videofacechanger.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    public interface PermissionCallback {
        void onPermissionsGranted();
    }

    private final Activity activity;
    private final String[] permissions;
    private final int requestCode;

    public PermissionHelper(Activity activity, String[] permissions, int requestCode) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /**
     * Calls back at once when all are granted; otherwise asks for them with the request code.
     */
    public void checkPermissions(PermissionCallback callback) {
        // With an empty array the loop is skipped and the callback fires at once.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole array is requested, not only the first missing entry, and the check
                // stops at that first missing one.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        callback.onPermissionsGranted();
    }
}
