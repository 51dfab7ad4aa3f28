// Stand-in for the company's login library: an in-memory account store (phone + password), the signed-in session with tokens, profile updates and the login pages.
package com.jalnelix.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.jalnelix.android.lib.wdaccount.core.model.ACException;
import com.jalnelix.android.lib.wdaccount.export.callback.ACRequestDefault;
import com.jalnelix.android.lib.wdaccount.export.callback.ACRequestInterface;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.login.model.response.LoginResponse;
import com.jalnelix.login.processor.LogoutProcessor;
import com.jalnelix.login.processor.PostProcessor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class WdLogin {
    public static final int ERR_NOT_LOGIN = 10001;
    private static final int ERR_BAD_ARGUMENT = 10002;
    private static final int ERR_USER_NOT_FOUND = 20001;
    private static final int ERR_WRONG_PASSWORD = 20002;
    private static final int ERR_USER_EXISTS = 20003;

    public interface OnUpdateUserInfoListener {
        void onUpdateFinish(boolean success);

        void onUpdateFail(ACException exception);
    }

    private static final WdLogin INSTANCE = new WdLogin();
    private static final AtomicLong nextUserId = new AtomicLong(10000001L);

    private static final class Account {
        String password;
        final LoginResponse profile;

        Account(String password, LoginResponse profile) {
            this.password = password;
            this.profile = profile;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> staged = new LinkedHashMap<>();
    private final List<PostProcessor> postProcessors = new CopyOnWriteArrayList<>();
    private final List<LogoutProcessor> logoutProcessors = new CopyOnWriteArrayList<>();
    private LoginResponse current;
    private String accessToken;
    private String refreshToken;
    private Application owner;

    public static WdLogin getInstance() {
        return INSTANCE;
    }

    /** Accounts and session belong to one Application: a new one (a new Robolectric test) starts with none, logged out. */
    private synchronized void sync() {
        Application app = AppUtil.getApplication();
        if (app != owner) {
            owner = app;
            accounts.clear();
            staged.clear();
            current = null;
            accessToken = null;
            refreshToken = null;
        }
    }

    // ---- account store (test hooks; the stand-in login page uses them too) ----

    /** Adds an account, or sets the password of an existing one; returns its profile. */
    public synchronized LoginResponse registerUser(String phone, String password) {
        sync();
        if (phone == null || phone.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("phone and password are required");
        }
        Account account = accounts.get(phone);
        if (account != null) {
            account.password = password;
            return account.profile;
        }
        LoginResponse profile = new LoginResponse();
        profile.userId = String.valueOf(nextUserId.getAndIncrement());
        profile.duid = UUID.randomUUID().toString();
        profile.sellerId = "";
        profile.info = new LoginResponse.UserInfo();
        profile.info.nickName = "user" + (phone.length() > 4 ? phone.substring(phone.length() - 4) : phone);
        profile.user = new LoginResponse.UserPhoneUserInfo();
        profile.user.code = "86";
        profile.user.phone = phone;
        profile.infoMap.put("isShop", "false");
        accounts.put(phone, new Account(password, profile));
        return profile;
    }

    /** Creates the account (error ERR_USER_EXISTS if the phone is taken) and signs in. */
    public LoginResponse register(String phone, String password) throws ACException {
        synchronized (this) {
            sync();
            checkArgs(phone, password);
            if (accounts.containsKey(phone)) {
                throw new ACException(ERR_USER_EXISTS, "该手机号已注册");
            }
            registerUser(phone, password);
        }
        return login(phone, password);
    }

    /** Sets a new password for an existing account. */
    public synchronized void resetPassword(String phone, String newPassword) throws ACException {
        sync();
        checkArgs(phone, newPassword);
        Account account = accounts.get(phone);
        if (account == null) {
            throw new ACException(ERR_USER_NOT_FOUND, "账号不存在");
        }
        account.password = newPassword;
    }

    /** Phone + password sign-in against the account store; on success the PostProcessors run (on this thread). */
    public LoginResponse login(String phone, String password) throws ACException {
        LoginResponse profile;
        synchronized (this) {
            sync();
            checkArgs(phone, password);
            Account account = accounts.get(phone);
            if (account == null) {
                throw new ACException(ERR_USER_NOT_FOUND, "账号不存在");
            }
            if (!account.password.equals(password)) {
                throw new ACException(ERR_WRONG_PASSWORD, "密码错误");
            }
            profile = account.profile;
            current = profile;
            newTokens();
        }
        for (PostProcessor p : postProcessors) {
            try {
                p.postSuccessProcess(profile);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return profile;
    }

    // ---- session ----

    public synchronized boolean isLogin() {
        sync();
        return current != null;
    }

    /** The signed-in user (the live record), or null when logged out. */
    public synchronized LoginResponse getUserInfo() {
        sync();
        return current;
    }

    public synchronized String getAccessToken() {
        sync();
        return accessToken;
    }

    public synchronized String getRefreshToken() {
        sync();
        return refreshToken;
    }

    public synchronized String getSellerId() {
        sync();
        return current == null ? null : current.sellerId;
    }

    /** Ends the session; the LogoutProcessors run on the main looper. */
    public void logout() {
        synchronized (this) {
            sync();
            current = null;
            accessToken = null;
            refreshToken = null;
            staged.clear();
        }
        post(() -> {
            for (LogoutProcessor p : logoutProcessors) {
                try {
                    p.logoutSuccessProcess();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void registerPostProcessor(PostProcessor processor) {
        if (processor != null && !postProcessors.contains(processor)) postProcessors.add(processor);
    }

    public void registerLogoutProcessor(LogoutProcessor processor) {
        if (processor != null && !logoutProcessors.contains(processor)) logoutProcessors.add(processor);
    }

    public void unRegisterLogoutProcessor(LogoutProcessor processor) {
        logoutProcessors.remove(processor);
    }

    public void switchShop(String shopId, ACRequestDefault callback) {
        post(() -> {
            ACException error;
            synchronized (this) {
                sync();
                error = current == null ? notLogin() : shopId == null || shopId.isEmpty() ? new ACException(ERR_BAD_ARGUMENT, "店铺ID为空") : null;
                if (error == null) {
                    current.sellerId = shopId;
                    current.infoMap.put("isShop", "true");
                }
            }
            if (error != null) callback.onRequestFail(error);
            else callback.onRequestSuccess(new JSONObject().fluentPut("sellerId", shopId).toJSONString());
        });
    }

    public void refreshToken(ACRequestInterface callback) {
        post(() -> {
            boolean ok;
            synchronized (this) {
                sync();
                ok = current != null;
                if (ok) newTokens();
            }
            if (ok) callback.onRequestSuccess();
            else callback.onRequestFail(notLogin());
        });
    }

    public void loadWxBindStatus(ACRequestDefault callback) {
        post(() -> {
            String body = null;
            synchronized (this) {
                sync();
                if (current != null) {
                    body = new JSONObject().fluentPut("isBindWechat", current.isBindWechat)
                            .fluentPut("wxNickName", current.info == null ? null : current.info.wxNickName)
                            .fluentPut("wxHeadImgUrl", current.info == null ? null : current.info.wxHeadImgUrl).toJSONString();
                }
            }
            if (body != null) callback.onRequestSuccess(body);
            else callback.onRequestFail(notLogin());
        });
    }

    // ---- profile updates: staged by updateXxx, sent by doUpdateOnlyChange ----

    public synchronized void updateUserName(String name) { stage("name", name); }

    public synchronized void updateUserGender(String gender) { stage("gender", gender); }

    public synchronized void updateUserAvatar(String avatar) { stage("avatar", avatar); }

    public synchronized void updateUserBio(String bio) { stage("introduction", bio); }

    public synchronized void updateUserBackground(String background) { stage("background", background); }

    /** province, city, birthday. */
    public synchronized void updateExtraUserInfo(Map<String, String> extra) {
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) stage(e.getKey(), e.getValue());
        }
    }

    /** Applies the staged values (and the known keys of {@code values}) that differ from the profile; answers on the main looper. */
    public void doUpdateOnlyChange(OnUpdateUserInfoListener listener, Map<String, String> values) {
        post(() -> {
            boolean ok;
            synchronized (this) {
                sync();
                Map<String, String> changes = new LinkedHashMap<>(staged);
                staged.clear();
                if (values != null) {
                    for (Map.Entry<String, String> e : values.entrySet()) {
                        if (!changes.containsKey(e.getKey())) changes.put(e.getKey(), e.getValue());
                    }
                }
                ok = current != null;
                if (ok) {
                    for (Map.Entry<String, String> e : changes.entrySet()) apply(current, e.getKey(), e.getValue());
                }
            }
            if (listener == null) return;
            if (ok) listener.onUpdateFinish(true);
            else listener.onUpdateFail(notLogin());
        });
    }

    // ---- pages ----

    public void jumpToLoginPage(Context context) {
        start(context, null, LoginActivity.MODE_LOGIN, -1);
    }

    public void jumpToLoginPageForResult(Fragment fragment, int requestCode) {
        start(fragment.getContext(), fragment, LoginActivity.MODE_LOGIN, requestCode);
    }

    public void jumpToLoginPageForResult(Context context, int requestCode) {
        start(context, null, LoginActivity.MODE_LOGIN, requestCode);
    }

    public void jumpToRegisterPageForResult(Context context, int requestCode) {
        start(context, null, LoginActivity.MODE_REGISTER, requestCode);
    }

    public void jumpToResetPageForResult(Context context, int requestCode) {
        start(context, null, LoginActivity.MODE_RESET, requestCode);
    }

    private static void start(Context context, Fragment fragment, String mode, int requestCode) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, LoginActivity.class).putExtra(LoginActivity.EXTRA_MODE, mode);
        if (fragment != null && fragment.isAdded() && requestCode >= 0) {
            fragment.startActivityForResult(intent, requestCode);
        } else if (context instanceof Activity) {
            if (requestCode >= 0) ((Activity) context).startActivityForResult(intent, requestCode);
            else context.startActivity(intent);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    // ---- helpers ----

    private void stage(String key, String value) {
        sync();
        if (key != null && value != null) staged.put(key, value);
    }

    private static void apply(LoginResponse r, String key, String value) {
        if (r.info == null) r.info = new LoginResponse.UserInfo();
        switch (key) {
            case "name": r.info.nickName = value; break;
            case "gender": r.info.gender = value; break;
            case "avatar": r.info.headImgUrl = value; break;
            case "introduction": r.info.introduction = value; break;
            case "birthday": r.info.birthday = value; break;
            case "background":
            case "province":
            case "city": r.infoMap.put(key, value); break;
            default: break;
        }
    }

    private void newTokens() {
        accessToken = UUID.randomUUID().toString().replace("-", "");
        refreshToken = UUID.randomUUID().toString().replace("-", "");
        current.token = accessToken;
    }

    private static void checkArgs(String phone, String password) throws ACException {
        if (phone == null || phone.isEmpty() || password == null || password.isEmpty()) {
            throw new ACException(ERR_BAD_ARGUMENT, "手机号或密码为空");
        }
    }

    private static ACException notLogin() {
        return new ACException(ERR_NOT_LOGIN, "未登录");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
