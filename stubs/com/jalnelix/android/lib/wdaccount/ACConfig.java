// Stands in for the account SDK's ACConfig: the host's page-event callback, which reports its
// after-login task finished (the session itself is already signed in by the login request).
package com.jalnelix.android.lib.wdaccount;

import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.lib.wdaccount.export.callback.ACMasterMsgCallback;

public class ACConfig {
    private static final ACConfig INSTANCE = new ACConfig();

    public static class PageEventCallback {
        public void onLoginSuccess(ACMasterMsgCallback callback) {
            new Handler(Looper.getMainLooper()).post(callback::onTaskFinish);
        }
    }

    private final PageEventCallback pageEventCallback = new PageEventCallback();

    public static ACConfig getInstance() {
        return INSTANCE;
    }

    public PageEventCallback getPageEventCallback() {
        return pageEventCallback;
    }
}
