package com.jalnelix.flutter.buyer_base.page;

import com.jalnelix.android.lib.ut.IForbidPage;

/**
 * 描述：WDBFlutterNativeContainer接口；
 */

public interface IWDBFlutterNativeContainer extends IForbidPage {
    /**
     * 页面是否支持滑动返回
     */
    boolean supportSlideBack();
}
