/*
 * Hosts the follow feed as a Flutter page, with FollowEmptyFragment as the native fragment the
 * base class can fall back to. Query parameters from the hosting activity's launch URI become the
 * Flutter route arguments. While the fragment exists it listens on the app-wide
 * LocalBroadcastManager for a publish-success action and forwards it to WdbFollowFeedsPlugin, and
 * tab refreshes go to whichever fragment is attached.
 */
package com.jalnelix.android.wdb.flutter.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnelix.android.lib.ut.IPageAlias;
import com.jalnelix.android.wdb.business.common.base.IBaseFragment;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.follow.frament.FollowEmptyFragment;
import com.jalnelix.flutter.buyer_base.page.WDBFlutterDelegateFragment;
import com.jalnelix.flutter.buyer_base.page.WDBBriroZoFragment;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteOptions;
import com.jalnelix.flutter.wdbbusinessplugin.plugins.WdbFollowFeedsPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FollowFlutterFragment extends WDBFlutterDelegateFragment implements IPageAlias, IBaseFragment {
    /**
     * Held in a field so the same instance registered in onCreate can be unregistered in
     * onDestroy; the anonymous class refers to the fragment, so the fragment stays reachable until
     * then.
     */
    final BroadcastReceiver publishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WdbFollowFeedsPlugin.onSendFeedSuccess();
        }
    };
    @Override
    protected Fragment createDelegateFragment() {
        return new FollowEmptyFragment();
    }

    @Override
    protected WDBBriroZoFragment createFlutterFragment(String route) {
        return new WDBBriroZoFragment.Builder()
                .route(new FlutterRouteOptions.Builder(route).arguments(getArgsInIntent()).build())
                .arguments(getArguments())
                .build();
    }

    /**
     * Copies each query parameter of the activity's intent data into a map, skipping null values;
     * with no activity, intent or data it returns an empty map, never null. For example
     * ?tab=2&from=home gives {tab=2, from=home}.
     */
    private Map<String, Object> getArgsInIntent() {
        Map<String, Object> map = new HashMap<>();
        if (getActivity() != null && getActivity().getIntent() != null) {
            Uri uri = getActivity().getIntent().getData();
            if (uri != null) {
                Set<String> names = uri.getQueryParameterNames();
                for (String key : names) {
                    String value = uri.getQueryParameter(key);
                    if (value != null) {
                        map.put(key, value);
                    }
                }
            }
        }
        return map;
    }

    public String spm() {
        return "follow";
    }

    @Override
    protected String parseDynamicKey() {
        return "follow_feeds";
    }

    public void onTabRefresh() {
        Fragment fragment = getAttachFragment();
        // The native fallback refreshes itself; anything else, including no attached fragment, is
        // treated as the Flutter page and notified through the plugin.
        if (fragment instanceof FollowEmptyFragment) {
            ((FollowEmptyFragment) fragment).onTabRefresh();
        } else {
            WdbFollowFeedsPlugin.onTabClicked();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration follows super.onCreate and is paired with the unregister in onDestroy, so
        // each created fragment adds one receiver and removes it again.
        registerAddFeedReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterAddFeedReceiver();
    }

    private void registerAddFeedReceiver() {
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("com.android.action.publish.success");
        broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppUtil.getAppContext()).registerReceiver(publishBroadcastReceiver, broadcastFilter);
    }

    private void unregisterAddFeedReceiver() {
        // Unregister failures are caught and printed so onDestroy still completes.
        try {
            LocalBroadcastManager.getInstance(AppUtil.getAppContext()).unregisterReceiver(publishBroadcastReceiver);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
