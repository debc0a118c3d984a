package com.privalio.gpstracking;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public abstract class PermissionUtils {

    /**
     * Asks the user for a runtime permission; the answer goes to the activity's
     * onRequestPermissionsResult with requestId. finishActivity tells whether the caller means to
     * close the activity on a refusal; no screen of this app does.
     */
    public static void requestPermission(Activity activity, int requestId, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}
