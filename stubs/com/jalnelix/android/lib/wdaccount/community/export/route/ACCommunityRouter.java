// Stands in for the account SDK's ACCommunityRouter: binds the logged-in phone account to a
// third-party account type (32771 WeChat, 32772 QQ, 32773 Weibo, ...); answers on the main looper
// {bindType, phone}, or onFailed when logged out or already bound to that type.
package com.jalnelix.android.lib.wdaccount.community.export.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.lib.wdaccount.community.util.BindResultReceiver;
import com.jalnelix.login.WdLogin;
import com.jalnelix.login.model.response.LoginResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ACCommunityRouter {
    public static final ACCommunityRouter INSTANCE = new ACCommunityRouter();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> bound = new HashSet<>();

    private ACCommunityRouter() {
    }

    public void phoneBind(Context context, int type, BindResultReceiver.Callback callback) {
        LoginResponse user = WdLogin.getInstance().isLogin() ? WdLogin.getInstance().getUserInfo() : null;
        if (user == null || !bound.add(user.userId + ":" + type)) {
            main.post(callback::onFailed);
            return;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("bindType", type);
        result.put("phone", user.user == null ? null : user.user.phone);
        main.post(() -> callback.onSuccess(result));
    }
}
