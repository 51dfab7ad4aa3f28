// Stand-in for the company's navigation library: resolves a URI to an ACTION_VIEW Intent for an activity of this app and starts it.
package com.fenvolin.nav;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.lib.vdynamic.config.DynamicConfigManager;

import java.util.List;

public class Nav {
    private static final String EXTRA_FLUTTER_PAGE = "extra_flutter_PAGE";
    private static final String EXTRA_NEED_LOGIN = "needLogin";
    private static final String PARAM_FLUTTER_PATH = "flutter-path";

    private final Context context;
    private final Fragment fragment;
    private int requestCode = -1;
    private Bundle extras;
    private boolean allowEscape;

    private Nav(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public static Nav from(Context context) {
        return new Nav(context, null);
    }

    /** Results come back to the fragment. */
    public static Nav from(Fragment fragment) {
        return new Nav(fragment.getContext(), fragment);
    }

    public Nav forResult(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Nav withExtras(Bundle extras) {
        if (extras != null) {
            if (this.extras == null) this.extras = new Bundle();
            this.extras.putAll(extras);
        }
        return this;
    }

    /** Lets the URI resolve to activities of other apps too. */
    public Nav allowEscape() {
        this.allowEscape = true;
        return this;
    }

    public boolean toUri(String uri) {
        return uri != null && !uri.isEmpty() && toUri(Uri.parse(uri));
    }

    /** Starts the activity the URI resolves to; false when nothing handles it. */
    public boolean toUri(Uri uri) {
        Intent intent = getIntent(uri);
        if (intent == null) {
            return false;
        }
        try {
            if (fragment != null && fragment.isAdded()) {
                if (requestCode >= 0) fragment.startActivityForResult(intent, requestCode);
                else fragment.startActivity(intent);
            } else if (context instanceof Activity) {
                if (requestCode >= 0) ((Activity) context).startActivityForResult(intent, requestCode);
                else context.startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException | IllegalStateException e) {
            return false;
        }
    }

    /** The Intent the URI resolves to (with the extras), or null when no activity handles it. */
    public Intent getIntent(Uri uri) {
        Context ctx = fragment != null && fragment.getContext() != null ? fragment.getContext() : context;
        if (uri == null || ctx == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!allowEscape) {
            intent.setPackage(ctx.getPackageName());
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        String flutterPath = uri.isHierarchical() ? uri.getQueryParameter(PARAM_FLUTTER_PATH) : null;
        if (flutterPath != null && !flutterPath.isEmpty()) {
            intent.putExtra(EXTRA_FLUTTER_PAGE, flutterPath);
            if (needLogin(flutterPath)) {
                intent.putExtra(EXTRA_NEED_LOGIN, true);
            }
        }
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (matches == null || matches.isEmpty()) {
            return null;
        }
        if (!allowEscape) {
            ResolveInfo first = matches.get(0);
            intent.setComponent(new ComponentName(first.activityInfo.packageName, first.activityInfo.name));
        }
        return intent;
    }

    /** needLogin of the page named by the path's last segment, or of the page the path is aliased to. */
    private static boolean needLogin(String flutterPath) {
        String page = flutterPath.substring(flutterPath.lastIndexOf('/') + 1);
        JSONObject config = DynamicConfigManager.INSTANCE.getPageConfig(page);
        if (config == null) {
            config = DynamicConfigManager.INSTANCE.getPageConfig(DynamicConfigManager.INSTANCE.findPageByUrl(flutterPath));
        }
        return config != null && config.getBooleanValue("needLogin");
    }
}
