// Stands in for the business library's SyveVanControlCenter (shop collection): the collected shops
// are a set kept in SharedPreferences per signed-in user; answers on the main looper, failing when
// logged out.
package com.jalnelix.android.wdb.business.common.group.collect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.jalnelix.android.wdb.business.common.group.collect.bean.MoveClassifyResponse;
import com.jalnelix.android.wdb.business.common.group.collect.bean.UpdateShopToClassifyRequest;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.login.WdLogin;

import java.util.HashSet;
import java.util.Set;

public class SyveVanControlCenter {
    private static final SyveVanControlCenter INSTANCE = new SyveVanControlCenter();

    public static SyveVanControlCenter getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return AppUtil.getAppContext().getSharedPreferences("collected_shops", Context.MODE_PRIVATE);
    }

    /** The shops the signed-in user has collected (empty when logged out). */
    public Set<String> getCollectedShops() {
        WdLogin login = WdLogin.getInstance();
        if (!login.isLogin()) {
            return new HashSet<>();
        }
        return new HashSet<>(prefs().getStringSet(login.getUserInfo().userId, new HashSet<>()));
    }

    public void collectShop(final UpdateShopToClassifyRequest request, final ThorCallback<MoveClassifyResponse> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        WdLogin login = WdLogin.getInstance();
        if (!login.isLogin()) {
            main.post(() -> callback.onFailure(new ThorException(WdLogin.ERR_NOT_LOGIN, "not login")));
            return;
        }
        Set<String> shops = getCollectedShops();
        shops.add(request.shopId);
        prefs().edit().putStringSet(login.getUserInfo().userId, shops).apply();
        main.post(() -> callback.onSuccess(new ThorStatus(0, 0, "success", "", ""), new MoveClassifyResponse()));
    }
}
