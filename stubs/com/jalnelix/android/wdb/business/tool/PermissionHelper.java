// Stands in for the company PermissionHelper: calls back at once from the current grant state
// (no system dialog); a refusal shows the configured tip as a toast.
package com.jalnelix.android.wdb.business.tool;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class PermissionHelper {
    public interface PermissionCallback {
        void onGranted();

        void onDenied();

        void onNeverAskAgain();
    }

    public static class Builder {
        private String[] permissions = new String[0];
        private String deniedTip;

        public Builder permission(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder deniedTip(String tip) {
            deniedTip = tip;
            return this;
        }

        /** Without a system dialog nothing is ever "never ask again"; the tip is not shown. */
        public Builder neverAskTip(boolean show, String tip) {
            return this;
        }

        public PermissionHelper build() {
            return new PermissionHelper(this);
        }
    }

    private final Builder builder;

    private PermissionHelper(Builder builder) {
        this.builder = builder;
    }

    public void prepare(Activity activity, PermissionCallback callback) {
        for (String permission : builder.permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (builder.deniedTip != null) {
                    Toast.makeText(activity, builder.deniedTip, Toast.LENGTH_SHORT).show();
                }
                callback.onDenied();
                return;
            }
        }
        callback.onGranted();
    }
}
