/*
 * Bridges the native account library and a Dart client over a JSON-coded method channel, in both
 * directions. Calls from Dart arrive in onSafeMethodCall, which dispatches on the method name to
 * WdLogin, the account network and routing helpers, or page navigation. Each call is answered
 * through the SafeResult, either at once or later from a library callback. In the other direction,
 * login, logout and user-info-update events become onLogin, onLogout and onUserInfoUpdated calls
 * on the shared static channel, and are skipped while no engine is attached. toUserInfoMap gives
 * user data the same shape on every path, with empty strings for missing fields.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.fenvolin.Globals;
import com.fenvolin.qualator.buyer.login.AuthorityManager;
import com.jalnelix.android.lib.wdaccount.ACConfig;
import com.jalnelix.android.lib.wdaccount.community.export.route.ACCommunityRouter;
import com.jalnelix.android.lib.wdaccount.community.util.BindResultReceiver;
import com.jalnelix.android.lib.wdaccount.core.ACCoreConfig;
import com.jalnelix.android.lib.wdaccount.core.model.ACException;
import com.jalnelix.android.lib.wdaccount.core.network.calback.ACINetworkRawCallback;
import com.jalnelix.android.lib.wdaccount.core.request.ACPhoneLoginRequest;
import com.jalnelix.android.lib.wdaccount.core.utils.ACToastUtils;
import com.jalnelix.android.lib.wdaccount.export.ACHelper;
import com.jalnelix.android.lib.wdaccount.export.callback.ACMasterMsgCallback;
import com.jalnelix.android.lib.wdaccount.export.callback.ACRequestDefault;
import com.jalnelix.android.lib.wdaccount.export.callback.ACRequestInterface;
import com.jalnelix.android.lib.wdaccount.utils.ACErrorUtils;
import com.jalnelix.android.messager.WDMessager;
import com.jalnelix.android.messager_annotation.WDSubscribe;
import com.jalnelix.flutter.hybridrouter.HybridRouter;
import com.jalnelix.flutter.hybridrouter.page.FlutterPageHost;
import com.jalnelix.login.WdLogin;
import com.jalnelix.login.model.response.LoginResponse;
import com.jalnelix.login.processor.LogoutProcessor;
import com.jalnelix.login.processor.PostProcessor;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LoginPlugin extends SafeFlutterPlugin {

    /**
     * This is static, so every instance sends events through the channel of the engine attached
     * most recently. Detaching any instance clears it for all of them, and events are dropped
     * until the next attach.
     */
    private static MethodChannel channel;
    /**
     * Application context of the attached engine, set on attach and cleared on detach; the login
     * error toast and the cached user lookup in updateUserInfo read it.
     */
    private Context context;

    /**
     * The channel uses JSONMethodCodec, so call.arguments arrives as a JSONObject; the cast in
     * updateUserInfo depends on this codec and would fail with the standard codec.
     */
    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_native_login_channel", JSONMethodCodec.INSTANCE);
        channel.setMethodCallHandler(this);
        context = binding.getApplicationContext();
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
        context = null;
    }

    /**
     * Registration happens per instance, so every LoginPlugin created adds its own processors to
     * the WdLogin singleton and its own subscriber to WDMessager.
     */
    public LoginPlugin() {
        super();

        registerProcessors();
    }

    /**
     * This runs after super() returns, and instance field initializers have already run by then,
     * so postProcessor and logoutProcessor are non-null when they are registered.
     */
    private void registerProcessors() {
        WdLogin.getInstance().registerPostProcessor(postProcessor);
        WdLogin.getInstance().registerLogoutProcessor(logoutProcessor);
        WDMessager.getInstance().register(this);
    }

    /**
     * WdLogin calls this after a successful login; it pushes the full user map to Dart as onLogin
     * under the key userInfo.
     */
    private PostProcessor postProcessor = new PostProcessor() {
        @Override
        public void postSuccessProcess(LoginResponse loginResponse) {
            Map<String, Object> args = new HashMap<>();
            args.put("userInfo", toUserInfoMap(loginResponse));
            if (channel != null) {
                channel.invokeMethod("onLogin", args);
            }
        }
    };

    /**
     * Permanent listener that forwards every logout to Dart as onLogout with no arguments, whether
     * Dart asked for the logout or not.
     */
    private LogoutProcessor logoutProcessor = new LogoutProcessor() {
        @Override
        public void logoutSuccessProcess() {
            if (channel != null) {
                channel.invokeMethod("onLogout", null);
            }
        }
    };

    /**
     * Flattens a LoginResponse into the map Dart reads. Null strings become "", and a missing info
     * or user object is swapped for an empty one so its fields also read as "". For example, a
     * response with a null duid, a null info and infoMap {"isShop":"TRUE"} yields duid "", name ""
     * and isShop true.
     */
    private Map<String, Object> toUserInfoMap(final LoginResponse loginResponse) {
        Map<String, Object> userInfoMap = new HashMap<>();
        userInfoMap.put("duid", loginResponse.duid == null ? "" : loginResponse.duid);
        userInfoMap.put("id", loginResponse.userId == null ? "" : loginResponse.userId);
        userInfoMap.put("sellerId", loginResponse.sellerId == null ? "" : loginResponse.sellerId);

        LoginResponse.UserInfo userInfo = loginResponse.info;
        if (userInfo == null) {
            userInfo = new LoginResponse.UserInfo();
        }
        userInfoMap.put("name", userInfo.nickName == null ? "" : userInfo.nickName);
        userInfoMap.put("gender", userInfo.gender == null ? "" : userInfo.gender);
        userInfoMap.put("headImgUrl", userInfo.headImgUrl == null ? "" : userInfo.headImgUrl);
        userInfoMap.put("birthday", userInfo.birthday == null ? "" : userInfo.birthday);
        userInfoMap.put("introduction", userInfo.introduction == null ? "" : userInfo.introduction);

        userInfoMap.put("token", loginResponse.token == null ? "" : loginResponse.token);

        LoginResponse.UserPhoneUserInfo phoneUserInfo = loginResponse.user;
        if (phoneUserInfo == null) {
            phoneUserInfo = new LoginResponse.UserPhoneUserInfo();
        }
        userInfoMap.put("phoneCode", phoneUserInfo.code == null ? "" : phoneUserInfo.code);
        userInfoMap.put("phoneNumber", phoneUserInfo.phone == null ? "" : phoneUserInfo.phone);
        // background, province and city come from the loose infoMap and fall back to "" when the
        // map or the key is absent.
        userInfoMap.put("background", loginResponse.infoMap != null && loginResponse.infoMap.get("background") != null ? loginResponse.infoMap.get("background") : "");
        userInfoMap.put("province", loginResponse.infoMap != null && loginResponse.infoMap.get("province") != null ? loginResponse.infoMap.get("province") : "");
        userInfoMap.put("city", loginResponse.infoMap != null && loginResponse.infoMap.get("city") != null ? loginResponse.infoMap.get("city") : "");

        // parseBoolean is true only for the text "true" in any case, so "1" gives false. When
        // infoMap is null or isShop is not a String, the exception is caught and printed; isLogin
        // has already been put, and the map carries no isShop key.
        try {
            userInfoMap.put("isLogin", WdLogin.getInstance().isLogin());
            userInfoMap.put("isShop", Boolean.parseBoolean((String) loginResponse.infoMap.get("isShop")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfoMap;
    }

    /**
     * Subscriber for the update_user_info route, which notifyUserInfoUpdated posts. It rebuilds
     * the map from the current WdLogin user and sends it to Dart as onUserInfoUpdated.
     */
    @WDSubscribe(route = "update_user_info")
    public void onUserInfoUpdateEvent() {
        Map<String, Object> args = new HashMap<>();
        args.put("userInfo", toUserInfoMap(WdLogin.getInstance().getUserInfo()));
        if (channel != null) {
            channel.invokeMethod("onUserInfoUpdated", args);
        }
    }

    /**
     * Methods that finish in a callback keep result captured and reply later. Branches that find
     * no current page reply with error code "-1" and return before any navigation.
     */
    @Override
    protected void onSafeMethodCall(final MethodCall call, final SafeMethodCallHandler.SafeResult result) throws Exception {

        switch (call.method) {
            case "isLogin":
                result.success(WdLogin.getInstance().isLogin());
                break;
            case "logout":
                // A one-shot processor is registered before logout() so it is in place whenever
                // logout completes; it replies null to Dart and then unregisters itself. The
                // permanent logoutProcessor still fires as well.
                WdLogin.getInstance().registerLogoutProcessor(new LogoutProcessor() {
                    @Override
                    public void logoutSuccessProcess() {
                        result.success(null);
                        WdLogin.getInstance().unRegisterLogoutProcessor(this);
                    }
                });
                WdLogin.getInstance().logout();
                break;
            case "loginIn":

                ACPhoneLoginRequest phoneLoginRequest = new ACPhoneLoginRequest();
                // The request's code field is fixed here; only phone and pwd come from Dart.
                phoneLoginRequest.code = "86";
                phoneLoginRequest.phone = call.argument("phone");
                phoneLoginRequest.pwd = call.argument("pwd");
                // Empty or missing phone or password is rejected with error "-1" and details
                // false, without sending a network request.
                if (TextUtils.isEmpty(phoneLoginRequest.phone) || TextUtils.isEmpty(phoneLoginRequest.pwd)) {
                    result.error("-1", "登录失败", false);
                    return;
                }

                ACCoreConfig.getInstance().getNetworkManager().execute(phoneLoginRequest, new ACINetworkRawCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The reply true waits for the page event callback's onTaskFinish, so Dart
                        // sees success only after that post-login task ends.
                        ACConfig.getInstance().getPageEventCallback().onLoginSuccess(new ACMasterMsgCallback() {
                            @Override
                            public void onTaskFinish() {
                                result.success(true);
                            }
                        });
                    }

                    @Override
                    public void onError(ACException exception) {
                        super.onError(exception);
                        // On failure the library's error description is shown as a toast, while
                        // Dart gets only the fixed code "-1" and message.
                        String errorDesc = ACErrorUtils.getErrorDesc(context, exception);
                        ACToastUtils.show(context, errorDesc);
                        result.error("-1", "登录失败", false);
                    }
                });
                break;
            case "isSeller":
                try {
                    // Uses the same isShop parsing as toUserInfoMap; any exception, such as a
                    // missing user or infoMap, is printed and answered with false.
                    result.success(Boolean.parseBoolean((String) WdLogin.getInstance().getUserInfo().infoMap.get("isShop")));
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        result.success(false);
                    } catch (Exception e2) {
                        result.success(false);
                    }
                }
                break;
            case "getUserInfo":
                // Answers null rather than an empty map when nobody is logged in.
                if (WdLogin.getInstance().isLogin()) {
                    result.success(toUserInfoMap(WdLogin.getInstance().getUserInfo()));
                } else {
                    result.success(null);
                }
                break;
            case "switchShop":
                String shopId = call.argument("shopId");
                // Both outcomes reply with success and a map, so Dart must check the success flag;
                // on failure the map also holds the exception description as message.
                WdLogin.getInstance().switchShop(shopId, new ACRequestDefault() {
                    @Override
                    public void onRequestSuccess() {
                        Map<String, Boolean> success = new HashMap<>();
                        success.put("success", true);
                        result.success(success);
                    }

                    @Override
                    public void onRequestFail(ACException exception) {
                        Map<String, Object> failure = new HashMap<>();
                        failure.put("success", false);
                        failure.put("message", exception.getDescription());
                        result.success(failure);
                    }
                });
                break;
            case "toLoginPage": {
                FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
                if (pageHost == null) {
                    result.error("-1", "No active page found", null);
                    return;
                }
                // The page host issues a request code and is given the pending result; nothing
                // replies here, so the reply depends on what the host does with that code.
                int requestCode = pageHost.generateRequestCodeByChannel(result);
                // A Fragment host starts the login page from the fragment itself. Other hosts use
                // their context, falling back to the application context when it is null.
                if (pageHost instanceof Fragment) {
                    WdLogin.getInstance().jumpToLoginPageForResult((Fragment) pageHost, requestCode);
                } else {
                    Context context = pageHost.getContext();
                    if (context == null) {
                        context = Globals.getApplication().getApplicationContext();
                    }
                    WdLogin.getInstance().jumpToLoginPageForResult(context, requestCode);
                }
            }
            break;
            case "toRegisterPage": {
                FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
                if (pageHost == null) {
                    result.error("-1", "No active page found", null);
                    return;
                }
                int registerRequestCode = pageHost.generateRequestCodeByChannel(result);
                WdLogin.getInstance().jumpToRegisterPageForResult(pageHost.getContext(), registerRequestCode);
            }
            break;
            case "getAccessToken":
                result.success(WdLogin.getInstance().getAccessToken());
                break;
            case "getRefreshToken":
                result.success(WdLogin.getInstance().getRefreshToken());
                break;
            case "refreshToken":
                // Like switchShop, failures are reported as a success reply whose map holds
                // success false plus the exception's code, subCode, message and description.
                WdLogin.getInstance().refreshToken(new ACRequestInterface() {
                    @Override
                    public void onRequestSuccess() {
                        Map<String, Object> args = new HashMap<>();
                        args.put("success", true);
                        result.success(args);
                    }

                    @Override
                    public void onRequestFail(ACException exception) {
                        Map<String, Object> args = new HashMap<>();
                        args.put("success", false);
                        args.put("code", exception.getCode());
                        args.put("subCode", exception.getSubCode());
                        args.put("message", exception.getMessage());
                        args.put("description", exception.getDescription());
                        result.success(args);
                    }
                });
                break;
            case "loadWeChatStatus":

                WdLogin.getInstance().loadWxBindStatus(new ACRequestDefault() {
                    @Override
                    public void onRequestSuccess(String response) {
                        super.onRequestSuccess(response);
                        // The reply is built from the current WdLogin user, not from the response
                        // string; the fail branch uses the numeric error code as a string.
                        result.success(toWxBindStatusMap(WdLogin.getInstance().getUserInfo()));
                    }

                    @Override
                    public void onRequestFail(ACException exception) {
                        super.onRequestFail(exception);
                        result.error(Integer.toString(exception.getCode()), exception.getDescription(), null);
                    }
                });
                break;
            case "phoneBindWx":
                if (HybridRouter.getInstance().getCurrentPage() == null) {
                    result.error("-1", "No active page found", null);
                    return;
                }
                // The current page is looked up again here after the null check; the fixed number
                // identifies this bind request to phoneBind, with a different value for the QQ and
                // Weibo cases.
                ACCommunityRouter.INSTANCE.phoneBind(HybridRouter.getInstance().getCurrentPage().getContext(), 32771, new BindResultReceiver.Callback() {
                    @Override
                    public void onSuccess(Map<String, Object> resultMap) {
                        result.success(resultMap);
                    }

                    @Override
                    public void onFailed() {
                        // Failure carries no code, message or details.
                        result.error(null, null, null);
                    }
                });
                break;
            case "unbindWx":
                ACHelper.unbindWx(new ACRequestDefault() {
                    @Override
                    public void onRequestSuccess() {
                        super.onRequestSuccess();
                        result.success(null);
                    }

                    @Override
                    public void onRequestFail(ACException exception) {
                        super.onRequestFail(exception);
                        result.error("" + exception.getCode(), exception.getDescription(), null);
                    }
                });
                break;
            case "toResetPassword": {
                FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
                if (pageHost == null) {
                    result.error("-1", "No active page found", null);
                    return;
                }
                int requestCode = pageHost.generateRequestCodeByChannel(result);
                WdLogin.getInstance().jumpToResetPageForResult(pageHost.getContext(), requestCode);
            }
            break;
            case "phoneBindQQ": {
                FlutterPageHost pageHost = HybridRouter.getInstance().getCurrentPage();
                if (pageHost == null) {
                    result.error("-1", "No active page found", null);
                    return;
                }
                ACCommunityRouter.INSTANCE.phoneBind(pageHost.getContext(), 32772, new BindResultReceiver.Callback() {
                    @Override
                    public void onSuccess(Map<String, Object> resultMap) {
                        result.success(resultMap);
                    }

                    @Override
                    public void onFailed() {
                        result.error(null, null, null);
                    }
                });
            }
            break;
            case "updateUserInfo":

                // Each optString falls back to null, so a key absent from the JSON leaves its
                // update call below unsent.
                JSONObject userInfoJson = (JSONObject) call.arguments;
                final String name = userInfoJson.optString("name", null);
                final String gender = userInfoJson.optString("gender", null);
                final String avatar = userInfoJson.optString("avatar", null);
                final String introduction = userInfoJson.optString("introduction", null);
                String background = userInfoJson.optString("background", null);
                String province = userInfoJson.optString("province", null);
                String city = userInfoJson.optString("city", null);
                String birthday = userInfoJson.optString("birthday", null);

                if (name != null) {
                    WdLogin.getInstance().updateUserName(name);
                }
                if (gender != null) {
                    WdLogin.getInstance().updateUserGender(gender);
                }
                if (avatar != null) {
                    WdLogin.getInstance().updateUserAvatar(avatar);
                }
                if (introduction != null) {
                    WdLogin.getInstance().updateUserBio(introduction);
                }
                if (null != background) {
                    WdLogin.getInstance().updateUserBackground(background);
                }
                // province, city and birthday are batched into one updateExtraUserInfo call, which
                // is made only if at least one of them was sent.
                Map<String, String> extraUserInfo = new HashMap<>(2);
                if (null != province) {
                    extraUserInfo.put("province", province);
                }
                if (null != city) {
                    extraUserInfo.put("city", city);
                }
                if (null != birthday) {
                    extraUserInfo.put("birthday", birthday);
                }

                if (!extraUserInfo.isEmpty()) {
                    WdLogin.getInstance().updateExtraUserInfo(extraUserInfo);
                }
                // Every key in the JSON, including ones not handled above, is copied as a string
                // into updateMap for doUpdateOnlyChange.
                Map<String, String> updateMap = new HashMap<>();
                Iterator<String> keys = userInfoJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    updateMap.put(key, userInfoJson.getString(key));
                }
                WdLogin.getInstance().doUpdateOnlyChange(new WdLogin.OnUpdateUserInfoListener() {
                    @Override
                    public void onUpdateFinish(boolean isUpdateSuccess) {

                        // The cached login response gets name, gender, avatar and introduction
                        // patched in place whatever the outcome, creating info first if it is
                        // null.
                        AuthorityManager.FenvolinUserInfo userInfo = AuthorityManager.getFenvolinUserInfo(context);
                        LoginResponse userResponse = userInfo.loginResponse;
                        if (userInfo.loginResponse != null) {
                            if (userResponse.info == null) {
                                userResponse.info = new LoginResponse.UserInfo();
                            }
                            if (name != null) {
                                userResponse.info.nickName = name;
                            }
                            if (gender != null) {
                                userResponse.info.gender = gender;
                            }
                            if (avatar != null) {
                                userResponse.info.headImgUrl = avatar;
                            }
                            if (introduction != null) {
                                userResponse.info.introduction = introduction;
                            }
                        }
                        // Only a successful update posts update_user_info, which reaches
                        // onUserInfoUpdateEvent and pushes the new map to Dart; the reply always
                        // carries isSuccess.
                        if (isUpdateSuccess) {
                            notifyUserInfoUpdated();
                        }
                        Map<String, Object> args = new HashMap<>();
                        args.put("isSuccess", isUpdateSuccess);
                        result.success(args);
                    }

                    @Override
                    public void onUpdateFail(ACException exception) {
                        // Code 30007 marks the user name through AuthorityManager and is reported
                        // to Dart as isSuccess true; any other code is reported as failure with
                        // its code and description.
                        if (exception.getCode() == 30007) {
                            AuthorityManager.markUserNameIsExamination();
                            Map<String, Object> args = new HashMap<>();
                            args.put("isSuccess", true);
                            result.success(args);
                        } else {
                            Map<String, Object> args = new HashMap<>();
                            args.put("isSuccess", false);
                            args.put("code", exception.getCode());
                            args.put("description", exception.getDescription());
                            result.success(args);
                        }
                    }
                }, updateMap);

                break;

            case "phoneBindWeiBo":
                if (HybridRouter.getInstance().getCurrentPage() == null) {
                    result.error("-1", "No active page found", null);
                    return;
                }
                ACCommunityRouter.INSTANCE.phoneBind(HybridRouter.getInstance().getCurrentPage().getContext(), 32773, new BindResultReceiver.Callback() {
                    @Override
                    public void onSuccess(Map<String, Object> resultMap) {
                        result.success(resultMap);
                    }

                    @Override
                    public void onFailed() {
                        result.error(null, null, null);
                    }
                });
                break;
            case "bindWx":
                ACHelper.phoneBindWx(new ACRequestDefault() {
                    @Override
                    public void onRequestSuccess() {
                        super.onRequestSuccess();
                        result.success(null);
                    }

                    @Override
                    public void onRequestFail(ACException exception) {
                        super.onRequestFail(exception);
                        result.error("" + exception.getCode(), exception.getDescription(), null);
                    }
                });
                break;
            default:
                // Unknown method names get the standard not-implemented reply.
                result.notImplemented();
                break;
        }
    }

    /**
     * Unlike toUserInfoMap, name and headImgUrl become null, not "", when info is missing.
     */
    private Map<String, Object> toWxBindStatusMap(LoginResponse loginResponse) {
        Map<String, Object> map = new HashMap<>();
        map.put("isBindWeChat", loginResponse.isBindWechat);
        map.put("name", loginResponse.info == null ? null : loginResponse.info.wxNickName);
        map.put("headImgUrl", loginResponse.info == null ? null : loginResponse.info.wxHeadImgUrl);
        return map;
    }

    /**
     * Posts the update_user_info route through WDMessager, found by reflection; any failure, such
     * as a missing class or method, is swallowed and nothing is posted.
     */
    private void notifyUserInfoUpdated() {
        try {
            Class<?> msgCls = Class.forName("com.jalnelix.android.messager.WDMessager");
            Object instance = msgCls.getDeclaredMethod("getInstance").invoke(null);
            msgCls.getDeclaredMethod("post", String.class).invoke(instance, "update_user_info");
        } catch (Exception e) {
        }
    }

}
