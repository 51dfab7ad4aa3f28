/*
 * Shows a Flutter page inside a ViewPager page by wrapping it in a FlutterTabBarViewWrapper that
 * knows its pager position and reports back clicks to onBackClick. The wrapper is registered with
 * TabBarViewPlugin in onStart and removed in onStop. Arguments given to updateFlutterArgs are
 * queued and sent to Flutter on the next checkPageArgs call.
 */
package com.jalnelix.flutter.buyer_base.page;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.flutter.buyer_base.R;

import java.util.Map;

public class WDBViewPagerFlutterDelegateFragment extends WDBFlutterDelegateFragment {

    //当前状态（中间，右边，左边）
    PositionViewPager position = PositionViewPager.right;


    FlutterTabBarViewWrapper flutterTabBarViewWrapper;

    //刷新页面需要的
    boolean needRefreshPage;//是否刷新，默认不
    /**
     * Set together by updateFlutterArgs and cleared together by checkPageArgs.
     */
    Map newArgs;//新的参数
    /**
     * 注明当前所在pager位置
     */
    public WDBViewPagerFlutterDelegateFragment(PositionViewPager position) {
        this.position = position;
    }

    public WDBViewPagerFlutterDelegateFragment() {

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // If the inflater's resources lack this layout, inflation is retried with an inflater
            // from the application context.
            flutterTabBarViewWrapper = (FlutterTabBarViewWrapper) inflater.inflate(R.layout.brirozo_viewpager_fragment_wrap, container, false);
        } catch (Resources.NotFoundException ex) {
            flutterTabBarViewWrapper = (FlutterTabBarViewWrapper) LayoutInflater.from(AppUtil.getAppContext()).inflate(R.layout.brirozo_viewpager_fragment_wrap, container, false);
        }
        flutterTabBarViewWrapper.setPositionViewPager(position);
        flutterTabBarViewWrapper.setOnClickBackListener(() -> onBackClick());

        return flutterTabBarViewWrapper;

    }



    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the plugin holds the wrapper only while
        // this fragment is started.
        brirozo.tabview.TabBarViewPlugin.pushWrapper(flutterTabBarViewWrapper);
    }

    @Override
    public void onStop() {
        super.onStop();
        brirozo.tabview.TabBarViewPlugin.removeWrapper(flutterTabBarViewWrapper);
    }


    protected void updateFlutterArgs(Map args) {
        // Before onCreateView there is no wrapper, so arguments passed at that point are dropped,
        // not queued.
        if (flutterTabBarViewWrapper == null) return;
        needRefreshPage = true;
        newArgs = args;
    }


    @Override
    protected boolean isViewPagerFragment() {
        return getShowType() == ShowType.Flutter;
    }

    @Override
    public void checkPageArgs() {
        super.checkPageArgs();
        //刷新页面
        if (needRefreshPage) {
            brirozo.tabview.TabBarViewPlugin.sendArgsToFlutter(newArgs);
            newArgs = null;
            needRefreshPage = !needRefreshPage;
        }
    }

    /**
     * Does nothing here; it is protected, so a subclass can override it.
     */
    protected void onBackClick(){

    }

    /**
     * 在ViewPager的位置
     */
    public enum PositionViewPager {
        //左边
        left,
        //中间
        middle,
        //右边
        right,
    }
}
