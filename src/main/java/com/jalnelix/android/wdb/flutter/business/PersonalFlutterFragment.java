/*
 * Shows a user profile as a Flutter page inside a view pager, passing the profile's userId and
 * fixed source flags to Flutter as route arguments. The fallback fragment and back handling come
 * from an OnPersonalFlutterCallBack supplied through the two-argument constructor, and
 * updateUserId later pushes a new userId to the running page.
 */
package com.jalnelix.android.wdb.flutter.business;

import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.jalnelix.android.lib.ut.IPageAlias;
import com.jalnelix.flutter.buyer_base.page.WDBBriroZoFragment;
import com.jalnelix.flutter.buyer_base.page.WDBViewPagerFlutterDelegateFragment;
import com.jalnelix.flutter.hybridrouter.page.FlutterRouteOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PersonalFlutterFragment extends WDBViewPagerFlutterDelegateFragment implements IPageAlias {

    String userId;
    boolean lazyLoad = true;

    /**
     * Null when the no-argument constructor is used, in which case createDelegateFragment returns
     * null and back clicks do nothing.
     */
    OnPersonalFlutterCallBack onPersonalFlutterCallBack;

    public PersonalFlutterFragment() {
    }

    public PersonalFlutterFragment(String userId, OnPersonalFlutterCallBack onPersonalFlutterCallBack) {
        this.userId = userId;
        this.onPersonalFlutterCallBack = onPersonalFlutterCallBack;
    }

    public void updateUserId(String userId) {
        // Empty ids and the current id are ignored, so only a real change reaches Flutter: with
        // userId "42", updateUserId("42") returns early, while "43" stores the new id and sends
        // {userId: "43"}.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (userId.equals(this.userId)) {
            return;
        }
        this.userId = userId;
        //如果这里参数有改变的话，可以更新
        Map<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        updateFlutterArgs(map);
    }

    @Override
    protected Fragment createDelegateFragment() {
        if (onPersonalFlutterCallBack != null) {
            return onPersonalFlutterCallBack.createDownGradeFragment();
        }
        return null;
    }

    @Override
    protected boolean isViewPagerFragment() {
        // Lazy view-pager handling needs both the base class answer and lazyLoad, which starts
        // true.
        return super.isViewPagerFragment() && lazyLoad;
    }

    @Override
    protected WDBBriroZoFragment createFlutterFragment(String route) {
        return new WDBBriroZoFragment.Builder()
                .route(new FlutterRouteOptions.Builder(route).arguments(getArgsInIntent()).build())
                .arguments(getArguments())
                .build();
    }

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
        // These entries are put after the query parameters, so they replace any query parameter of
        // the same name; a URI with userId=7 is overridden by the field, even when the field is
        // null.
        map.put("userId", userId);
        map.put("sourceType", "2");
        map.put("isAndroidFragment", true);
        return map;
    }

    public String spm() {
        return "seller_profile_page";
    }

    @Override
    protected String parseDynamicKey() {
        return "user_profile";
    }

    @Override
    protected void onBackClick() {
        if (onPersonalFlutterCallBack != null) {
            onPersonalFlutterCallBack.onClickBack();
        }
    }

    public interface OnPersonalFlutterCallBack {
        Fragment createDownGradeFragment();

        void onClickBack();
    }
}
