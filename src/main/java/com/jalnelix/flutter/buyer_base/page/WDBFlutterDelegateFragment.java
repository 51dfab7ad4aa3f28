/*
 * Host fragment that shows either a native child fragment or a Flutter fragment for one dynamic
 * key. parseShowType asks DynamicRouteManager's fetcher for a protocol and takes its flutter-path
 * query parameter; a non-empty path selects Flutter, anything else selects Delegate.
 * updateChildFragment parses again, gets or creates the matching child, drops the other one, and
 * swaps the child into R.id.fra_content under the tag "attached". It runs from onCreate and
 * onResume, or from setUserVisibleHint when a subclass makes isViewPagerFragment return true. The
 * show type is saved as an ordinal so a restored child can be reclaimed, and a changed activity
 * Intent is forwarded to the Flutter child.
 */
package com.jalnelix.flutter.buyer_base.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvolin.lib.log.Logger;
import com.jalnelix.android.lib.vdynamic.VDynamic;
import com.jalnelix.android.lib.vdynamic.route.DynamicRouteManager;
import com.jalnelix.android.lib.vdynamic.route.config.FlutterRouteConfig;
import com.jalnelix.android.lib.vdynamic.route.fetcher.ProtocolFetcher;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.flutter.buyer_base.R;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 用于业务侧接管DynamicKey所对应的Fragment的渲染逻辑
 * <p>
 * 通过dynamicKey获取Fragment的路径，
 * 路径不为空的时候开启flutter，为空的时候使用native
 */
public class WDBFlutterDelegateFragment extends Fragment {

    private static Logger logger = Logger.getLogger("FlutterDelegate");

    public static final String ARG_DYNAMIC_KEY = "dynamic_key";

    public static final String TAG_ATTACH_FRAGMENT = "attached";

    public static final String KEY_SHOW_TYPE = "show_type";

    /**
     * After updateChildFragment only one of these two is non-null; the other is cleared.
     */
    private Fragment delegateFragment;
    private WDBBriroZoFragment flutterFragment;
    private View contentView;

    /**
     * The child currently added under TAG_ATTACH_FRAGMENT, compared by identity to skip
     * transactions that would change nothing.
     */
    private Fragment attachFragment;
    private ShowType showType = ShowType.None;
    String flutterPath;

    /**
     * The last activity Intent seen; checkNewIntent compares it by reference.
     */
    private Intent _preIntent;


    /**
     * The ordinals (None 0, Delegate 1, Flutter 2) are written to saved state, so reordering the
     * constants changes how restored state is read.
     */
    enum ShowType {
        None, Delegate, Flutter
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // 保存初始化的Intent数据，用于onResume时的比对
        Activity activity = getActivity();
        if (activity != null) {
            // Capturing the Intent at attach stops the first checkNewIntent from treating the
            // launch Intent as new.
            _preIntent = activity.getIntent();
        }
    }

    @Override
    public void onDetach() {
        _preIntent = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsing first means showType is set before onSaveInstanceState, even when a ViewPager
        // subclass defers the child swap.
        parseShowType();

        // 状态恢复
        Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_ATTACH_FRAGMENT);
        if (savedInstanceState != null) {
            attachFragment = fragment;
            // Without the key the value is -1, which matches no ordinal, so the restored child is
            // removed.
            int restoreShowType = savedInstanceState.getInt(KEY_SHOW_TYPE, -1);
            // Delegate reclaims any restored fragment, while Flutter also requires a
            // WDBBriroZoFragment; any other case removes the fragment.
            if (restoreShowType == ShowType.Delegate.ordinal()) {
                delegateFragment = attachFragment;
            } else if (restoreShowType == ShowType.Flutter.ordinal()
                    && attachFragment instanceof WDBBriroZoFragment) {
                flutterFragment = (WDBBriroZoFragment) attachFragment;
            } else {
                if (getChildFragmentManager() != null && fragment != null) {
                    getChildFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
        } else {
            // 不存在的话，不恢复，且把已存在的attachFragment移除
            if (fragment != null && getChildFragmentManager() != null) {
                // On a fresh start a leftover child is removed, so updateChildFragment adds its
                // own.
                getChildFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }

        // ViewPager subclasses defer the swap until they become visible in setUserVisibleHint.
        if (!isViewPagerFragment()) {
            updateChildFragment();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SHOW_TYPE, this.showType.ordinal());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The same view is returned whenever onCreateView runs again, so child fragments in
        // fra_content keep their container.
        if (contentView != null) {
            return contentView;
        }
        try {
            contentView = inflater.inflate(R.layout.brirozo_fragment_wrap, container, false);
        } catch (Resources.NotFoundException exception) {
            // If the given inflater cannot resolve the layout, it is inflated again with the
            // application context.
            contentView = LayoutInflater.from(AppUtil.getAppContext()).inflate(R.layout.brirozo_fragment_wrap, container, false);
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Outside a ViewPager the route is checked again on every resume, so a changed protocol
        // can switch the child; inside one, only the Intent is checked, and only when a Flutter
        // child exists.
        if (!isViewPagerFragment()) {
            updateChildFragment();
            checkNewIntent();
        } else if (flutterFragment != null) {
            checkNewIntent();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints that arrive before attach are ignored.
        if (getActivity() == null) return;

        if (isVisibleToUser) {
            if (isViewPagerFragment()) {
                updateChildFragment();
                checkNewIntent();
            }
            checkPageArgs();
        }

        // Only the native child receives the visibility hint.
        if (showType == ShowType.Delegate && delegateFragment != null) {
            delegateFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    protected boolean isViewPagerFragment() {
        return false;
    }

    protected boolean isCreateFlutterOpenScreenshot() {
        return false;
    }

    public Fragment getAttachFragment() {
        return attachFragment;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void checkPageArgs() {
    }

    /**
     * 创建delegateFragment子类可重写逻辑
     */
    protected Fragment createDelegateFragment() {
        // When this returns null, updateChildFragment removes any current child, adds nothing, and
        // leaves attachFragment null.
        return null;
    }

    /**
     * 不为空返回，为空创建
     */
    protected Fragment getOrCreateDelegateFragment() {
        // A fragment passed to Builder.delegate is used here instead of a created one.
        if (delegateFragment == null) {
            delegateFragment = createDelegateFragment();
        }
        return delegateFragment;
    }

    protected Fragment getOrCreateFlutterFragment(String flutterPath) {
        if (flutterFragment == null) {
            flutterFragment = createFlutterFragment(flutterPath);
        }
        return flutterFragment;
    }

    protected WDBBriroZoFragment createFlutterFragment(String flutterPath) {
        // The route takes the query parameters of the activity's data URI as arguments, and the
        // fragment gets this fragment's arguments bundle.
        return new WDBBriroZoFragment.Builder()
                .route(new FlutterRouteOptions.Builder(flutterPath)
                        .arguments(getArgsInIntent())
                        .build())
                .arguments(getArguments())
                .build();
    }

    private void parseShowType() {
        logger.i("Flutter enable: " + isFlutterEnable());
        // Reset so that a path from an earlier parse cannot survive when no protocol is found.
        this.flutterPath = null;
        String dynamicKey = parseDynamicKey();
        // 通过动态化获取flutterPath
        String protocol = null;
        ProtocolFetcher protocolFetcher = DynamicRouteManager.INSTANCE.getProtocolFetcher();
        if (protocolFetcher != null) {
            protocol = protocolFetcher.getProtocol(dynamicKey);
        }
        if (!TextUtils.isEmpty(protocol)) {
            flutterPath = parseFlutterPath(protocol);
        }
        logger.i("dynamic key: " + dynamicKey + " parsed: " + flutterPath);
        // For example, a protocol whose query has flutter-path=/home gives "/home" and Flutter; a
        // protocol without that parameter gives null and Delegate.
        if (TextUtils.isEmpty(flutterPath)) {
            showType = ShowType.Delegate;
        } else {
            showType = ShowType.Flutter;
        }
    }

    protected void updateChildFragment() {
        logger.i("Flutter enable: " + isFlutterEnable());

        parseShowType();

        Fragment updateFragment;
        if (this.showType == ShowType.Delegate) {
            updateFragment = getOrCreateDelegateFragment();
            // Clearing the other reference means a later switch back builds a new instance through
            // the create method instead of reusing the old one.
            flutterFragment = null;
            logger.i("Use native fragment: " + updateFragment);
        } else {
            updateFragment = getOrCreateFlutterFragment(flutterPath);
            delegateFragment = null;
            logger.i("Use flutter fragment: " + updateFragment);
        }

        // 已经展示了，就不需要了
        if (attachFragment == updateFragment) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // 有就移除
        if (attachFragment != null && attachFragment != updateFragment) {
            transaction.remove(attachFragment);
        }
        //非空就添加
        if (updateFragment != null) {
            transaction.add(R.id.fra_content, updateFragment, TAG_ATTACH_FRAGMENT);
        }
        // commitAllowingStateLoss lets the swap run even after state has been saved, since this
        // can be called from onResume or setUserVisibleHint.
        transaction.commitAllowingStateLoss();
        // Set at once even though the commit runs later, so a repeated call before it runs sees a
        // match and skips.
        attachFragment = updateFragment;
    }

    protected String parseDynamicKey() {
        Bundle bundle = getArguments();
        // With no arguments the key is null, and it is passed to the fetcher as is.
        if (bundle == null) return null;
        return bundle.getString(ARG_DYNAMIC_KEY, null);
    }

    protected boolean isFlutterEnable() {
        // 自动获取ops动态化
        if (VDynamic.INSTANCE.getRouteConfig() == null) {
            // When there is no route config, Flutter counts as enabled.
            return true;
        }
        FlutterRouteConfig flutterRouteConfig = VDynamic.INSTANCE.getRouteConfig().getFlutterRouteConfig();
        if (flutterRouteConfig != null) {
            return flutterRouteConfig.isFlutterEnable();
        }
        return true;
    }

    protected String parseFlutterPath(String protocol) {
        if (TextUtils.isEmpty(protocol)) return null;
        Uri uri = Uri.parse(protocol);
        // Uri.getQueryParameter returns the decoded value, or null when the parameter is absent.
        return uri.getQueryParameter(PageConstants.PARAM_FLUTTER_PATH);
    }

    protected void checkNewIntent() {
        Intent intent = null;
        if (getActivity() != null) {
            intent = getActivity().getIntent();
        }
        // Any Intent object other than the one last seen counts as new.
        if (_preIntent != intent && intent != null) {
            if (flutterFragment != null) {
                flutterFragment.onNewIntent(intent);
            }
        }
        // Stored even when null, so the next non-null Intent counts as new.
        _preIntent = intent;
    }

    private Map<String, Object> getArgsInIntent() {
        Map<String, Object> args = new HashMap<>();
        // 把intent里的参数传给flutter
        if (getActivity() != null && getActivity().getIntent() != null) {
            // Only query parameters of the data URI are passed as String values; Intent extras are
            // not read.
            Uri uri = getActivity().getIntent().getData();
            if (uri != null) {
                Set<String> params = uri.getQueryParameterNames();
                for (String key : params) {
                    String value = uri.getQueryParameter(key);
                    if (value != null) {
                        args.put(key, value);
                    }
                }
            }
        }
        return args;
    }

    // 可将自己创建的delegateFragment对象通过Builder传入
    public static class Builder {
        /**
         * A later args() call overwrites any key already set here, including dynamic_key from
         * dynamicKey().
         */
        private Bundle arguments = new Bundle();
        private Fragment delegateFragment;
        private WDBBriroZoFragment flutterFragment;

        public Builder() {
        }

        public Builder dynamicKey(String dynamicKey) {
            arguments.putString(ARG_DYNAMIC_KEY, dynamicKey);
            return this;
        }

        public Builder delegate(Fragment fragment) {
            delegateFragment = fragment;
            return this;
        }

        public Builder flutter(WDBBriroZoFragment flutterFragment) {
            this.flutterFragment = flutterFragment;
            return this;
        }

        public Builder args(Bundle args) {
            arguments.putAll(args);
            return this;
        }

        public WDBFlutterDelegateFragment build() {
            WDBFlutterDelegateFragment fragment = new WDBFlutterDelegateFragment();
            // Preset children are returned by the getOrCreate methods instead of being created,
            // until updateChildFragment clears the kind it does not show.
            fragment.delegateFragment = delegateFragment;
            fragment.flutterFragment = flutterFragment;
            fragment.setArguments(arguments);
            return fragment;
        }
    }
}
