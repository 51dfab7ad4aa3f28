// Stands in for the account SDK's network manager: a phone login is checked against WdLogin's
// account store (which signs in); the raw answer (the profile as JSON, or the ACException) is given
// on the main looper.
package com.jalnelix.android.lib.wdaccount.core.network;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.lib.wdaccount.core.model.ACException;
import com.jalnelix.android.lib.wdaccount.core.network.calback.ACINetworkRawCallback;
import com.jalnelix.android.lib.wdaccount.core.request.ACPhoneLoginRequest;
import com.jalnelix.login.WdLogin;

public class ACNetworkManager {
    private final Handler main = new Handler(Looper.getMainLooper());

    public void execute(ACPhoneLoginRequest request, ACINetworkRawCallback callback) {
        main.post(() -> {
            String json;
            try {
                json = JSON.toJSONString(WdLogin.getInstance().login(request.phone, request.pwd));
            } catch (ACException e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(json);
        });
    }
}
