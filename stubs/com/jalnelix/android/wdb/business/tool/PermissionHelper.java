// Stands in for the company PermissionHelper: asks the system through PermissionDelegateActivity
// and calls back from the user's answer; a refusal shows the configured tip as a toast.
package com.jalnelix.android.wdb.business.tool;

import android.app.Activity;
import android.widget.Toast;

import com.fenvolin.compat.permission.PermissionDelegateActivity;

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

        /** The delegate reports no "never ask again", so this tip is not shown. */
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
        PermissionDelegateActivity.request(activity, null, false, new PermissionDelegateActivity.PermissionDelegateCallback() {
            @Override
            public void onGranted() {
                callback.onGranted();
            }

            @Override
            public void onDenied() {
                if (builder.deniedTip != null) {
                    Toast.makeText(activity, builder.deniedTip, Toast.LENGTH_SHORT).show();
                }
                callback.onDenied();
            }
        }, false, builder.permissions);
    }
}
