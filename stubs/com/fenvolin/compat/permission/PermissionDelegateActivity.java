// Stands in for the company permission compat library's PermissionDelegateActivity.
package com.fenvolin.compat.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * request(): when every permission is held the callback is granted at once; otherwise this
 * activity starts, asks the system for the permissions and reports the answer (granted only if
 * all are granted), then finishes.
 */
public class PermissionDelegateActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_ID = "callback_id";
    private static final Map<Integer, PermissionDelegateCallback> CALLBACKS = new HashMap<>();
    private static int nextId;

    public interface PermissionDelegateCallback {
        void onGranted();

        void onDenied();
    }

    public static void request(Context context, String rationale, boolean showRationale,
                               PermissionDelegateCallback callback, boolean showSettingsOnDeny,
                               String... permissions) {
        boolean all = true;
        for (String p : permissions) {
            all &= WDPermissionCompat.hasPermission(context, p);
        }
        if (all) {
            callback.onGranted();
            return;
        }
        int id;
        synchronized (CALLBACKS) {
            id = ++nextId;
            CALLBACKS.put(id, callback);
        }
        context.startActivity(new Intent(context, PermissionDelegateActivity.class)
                .putExtra(EXTRA_PERMISSIONS, permissions).putExtra(EXTRA_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionDelegateCallback callback;
        synchronized (CALLBACKS) {
            callback = CALLBACKS.remove(getIntent().getIntExtra(EXTRA_ID, 0));
        }
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) {
            granted &= r == PackageManager.PERMISSION_GRANTED;
        }
        if (callback != null) {
            if (granted) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
        finish();
    }
}
