package com.fenvolin.qualator.buyer.login;

import android.content.Context;

import com.jalnelix.login.WdLogin;
import com.jalnelix.login.model.response.LoginResponse;

/**
 * The app's view of the signed-in user: the login library's cached response, and the mark that the
 * user's new name waits for examination (kept in preferences).
 */
public class AuthorityManager {
    private static final String PREFS = "authority";

    public static class FenvolinUserInfo {
        public LoginResponse loginResponse;
    }

    public static FenvolinUserInfo getFenvolinUserInfo(Context context) {
        FenvolinUserInfo info = new FenvolinUserInfo();
        info.loginResponse = WdLogin.getInstance().getUserInfo();
        return info;
    }

    public static void markUserNameIsExamination() {
        Context context = com.fenvolin.Globals.getApplication();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("userNameIsExamination", true).apply();
    }

}
