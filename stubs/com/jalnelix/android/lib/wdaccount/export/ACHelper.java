// Stands in for the account SDK's ACHelper: binds / unbinds WeChat on the logged-in account
// (the WeChat authorisation itself is not played; the bound WeChat name is "wx_" + phone).
// Answers on the main looper; 10001 when logged out, 20010 already bound, 20011 not bound.
package com.jalnelix.android.lib.wdaccount.export;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.lib.wdaccount.core.model.ACException;
import com.jalnelix.android.lib.wdaccount.export.callback.ACRequestDefault;
import com.jalnelix.login.WdLogin;
import com.jalnelix.login.model.response.LoginResponse;

public class ACHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void phoneBindWx(ACRequestDefault callback) {
        change(true, callback);
    }

    public static void unbindWx(ACRequestDefault callback) {
        change(false, callback);
    }

    private static void change(boolean bind, ACRequestDefault callback) {
        LoginResponse user = WdLogin.getInstance().isLogin() ? WdLogin.getInstance().getUserInfo() : null;
        ACException error = user == null ? new ACException(10001, 0, "未登录")
                : user.isBindWechat == bind ? new ACException(bind ? 20010 : 20011, 0, bind ? "已绑定微信" : "未绑定微信") : null;
        if (error != null) {
            MAIN.post(() -> callback.onRequestFail(error));
            return;
        }
        user.isBindWechat = bind;
        if (user.info == null) {
            user.info = new LoginResponse.UserInfo();
        }
        user.info.wxNickName = bind ? "wx_" + (user.user == null ? user.userId : user.user.phone) : null;
        user.info.wxHeadImgUrl = null;
        String json = JSON.toJSONString(user);
        MAIN.post(() -> callback.onRequestSuccess(json));
    }
}
