/*
 * Serves the "wd_buyer_settings" Flutter channel: the feedback count and feedback page, cache size
 * and cleanup, update checks, debug hooks and the clipboard read switch. onSafeMethodCall
 * dispatches by method name. Most cases reply at once, while getFeedbackInfo and hasUpdate reply
 * later from async callbacks. The debug class and the clipboard privacy manager are reached by
 * reflection, and their failures become null or default replies rather than errors.
 */
package com.jalnelix.flutter.buyer_setting;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.fenvolin.nav.Nav;
import com.fenvolin.qualator.buyer.util.FileUtil;
import com.jalnelix.android.lib.protocol.thor.ThorBuilder;
import com.jalnelix.android.lib.protocol.thor.ThorCallback;
import com.jalnelix.android.lib.protocol.thor.ThorException;
import com.jalnelix.android.lib.protocol.thor.ThorStatus;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.search.util.SearchCacheAgent;
import com.jalnelix.android.wdb.wdbupdate.IUpdatePlugInListener;
import com.jalnelix.android.wdb.wdbupdate.WdUpdateFacade;
import com.qualator.wdimage.imagelib.util.WdImageCacheManager;

import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BuyerSettingsHandler extends SafeMethodCallHandler {
    /**
     * Application context from the plugin binding, used for navigation, cache clearing and the
     * debug hook.
     */
    private final Context context;

    public BuyerSettingsHandler(Context context) {
        this.context = context;
    }

    /**
     * Each registration creates its own handler instance, bound to the channel
     * "wd_buyer_settings".
     */
    public static void register(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "wd_buyer_settings");
        channel.setMethodCallHandler(new BuyerSettingsHandler(binding.getApplicationContext()));
    }

    @Override
    public void onSafeMethodCall(MethodCall methodCall, final SafeResult result) {
        switch (methodCall.method) {
            case "getFeedbackInfo":
                // The reply is sent from the Thor callbacks, not from this case: a failure answers
                // "-1" with its message. A negative count is clamped, e.g. -3 becomes 0.
                ThorBuilder.newThorBuilder()
                        .setScope("houtu")
                        .setName("feedback.unreadFeedbackCount")
                        .setVersion("1.0")
                        .setCallbackOnUI(false)
                        .executeAsync(new ThorCallback<Integer>() {
                            @Override
                            public void onSuccess(ThorStatus thorStatus, Integer count) {
                                replyUnreadCount(thorStatus, count);
                            }

                            // The reply map uses the single key "unReadMessageCount".
                            public void replyUnreadCount(ThorStatus thorStatus, Integer count) {
                                Map<String, Integer> res = new HashMap<>();
                                res.put("unReadMessageCount", Math.max(0, count));
                                result.success(res);
                            }

                            @Override
                            public void onFailure(ThorException e) {
                                result.error("-1", e.getMessage(), null);
                            }
                        });
                break;
            case "toFeedback":
                // Navigation is fired and the call is answered null right away; the reply does not
                // say whether the page opened.
                Nav.from(context).toUri("weidianbuyer://vdfb/feedback_list");
                result.success(null);
                break;
            case "getCacheSize":
                // The size is in bytes and is taken from the image disk cache only; see
                // getCacheSize.
                result.success(getCacheSize());
                break;
            case "toDebug":
                try {
                    // WDBDebug is looked up by name, so there is no compile-time dependency on it.
                    // If it is absent, the exception is swallowed and the call still answers null.
                    Class clazz = Class.forName("com.jalnelix.android.wdb.debug.WDBDebug");
                    Method method = clazz.getMethod("toDebug", Context.class);
                    method.setAccessible(true);
                    method.invoke(null, context.getApplicationContext());
                } catch (Exception e) {
                }
                result.success(null);
                break;
            case "hasUpdate":
                // The listener must be set and auto-popup turned off before updateManual starts
                // the check, so the check's result reaches this call's reply. Code 2 maps to true
                // and any other code to false.
                WdUpdateFacade.setUpdatePlugInListener(new IUpdatePlugInListener() {
                    @Override
                    public void onUpdateReturn(int code) {
                        if (code != 2) {
                            //无更新
                            result.success(false);
                        } else {
                            result.success(true);
                        }
                    }
                });
                WdUpdateFacade.setUpdateAutoPopup(false);
                WdUpdateFacade.updateManual();
                break;
            case "requestUpdate":
                // Runs the same check with auto-popup on; the reply is null at once and does not
                // wait for the outcome.
                WdUpdateFacade.setUpdateAutoPopup(true);
                WdUpdateFacade.updateManual();
                result.success(null);
                break;
            case "cleanCache":
                // Clears the image disk cache, the search cache, three stored values and the
                // second cache directory, then answers null whatever happens.
                WdImageCacheManager.getInstance().clearDiskCaches();
                SearchCacheAgent.getInstance().clearAllCache(this.context);
                FileUtil.clearValue(this.context, "cache_banner");
                FileUtil.clearValue(this.context, "cache_wtg_jysq");
                FileUtil.clearValue(this.context, "home_first_load");
                try {
                    // getSecondCachePath can return null or "". new File(null) throws and is
                    // caught here, while "" names a file that does not exist, so nothing is
                    // deleted.
                    deleteRecursively(new File(getSecondCachePath(AppUtil.getAppContext())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result.success(null);
                break;
            case "getBuildNumber":
                try {
                    Class clazz = Class.forName("com.jalnelix.android.wdb.debug.WDBDebug");
                    Method method = clazz.getMethod("getBuildNumber");
                    method.setAccessible(true);
                    // String.valueOf turns a null return into the text "null" rather than a null
                    // reply; a missing class or method replies null.
                    result.success(String.valueOf(method.invoke(null)));
                } catch (Exception e) {
                    result.success(null);
                }
                break;
            case "readClipboardEnable":
                try {
                    // readClipboardEnable falls back to true when reflection fails, so a missing
                    // manager reports reading as enabled.
                    result.success(readClipboardEnable());
                } catch (Exception e) {
                    result.success(null);
                }
                break;
            case "changeClipboardState":
                try {
                    // The arguments must be a map with a boolean "open". A missing key unboxes
                    // null and throws, and every failure still answers null, the same as success.
                    Map map = (Map) methodCall.arguments;
                    boolean open = (boolean) map.get("open");
                    if (open) {
                        enableClipboardRead();
                    } else {
                        disableClipboardRead();
                    }
                    result.success(null);
                } catch (Exception e) {
                    result.success(null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Converts the cache's KB string to bytes and truncates, e.g. "1.5" gives 1536; an unparsable
     * or null string gives 0.
     */
    private long getCacheSize() {
        String sizeKb = WdImageCacheManager.getInstance().getUsedDiskCacheSizeWithKB();
        double kb;
        try {
            kb = Double.parseDouble(sizeKb);
        } catch (Exception e) {
            return 0;
        }
        return (long) (kb * 1024);
    }

    /**
     * Works depth-first: children go before their directory, because File.delete fails on a
     * directory that is not empty. The results of delete are ignored.
     */
    public void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    this.deleteRecursively(child);
                }

                file.delete();
            }

        }
    }

    /**
     * Builds <base>/WDBuyer/second, e.g. "/data/x/cache/WDBuyer/second". The base is the internal
     * cache dir when external storage is unmounted and removable; otherwise it is the external
     * files dir, with the internal cache as fallback. Returns null when neither dir exists, and ""
     * when the lookup throws before a path is set.
     */
    private String getSecondCachePath(Context context) {
        String cachePath = null;

        try {
            // Internal cache is used only when external storage is both unmounted and removable.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && Environment.isExternalStorageRemovable()) {
                cachePath = context.getCacheDir().getAbsolutePath();
            } else {
                File dir = context.getExternalFilesDir(null);
                if (dir == null) {
                    dir = context.getCacheDir();
                    if (dir == null) {
                        return null;
                    }
                }
                cachePath = dir.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(cachePath)) {
            return "";
        } else {
            return cachePath + File.separator + "WDBuyer" + File.separator + "second";
        }
    }

    /**
     * 剪切板读权限状态
     */
    private boolean readClipboardEnable() {
        // The manager's static Companion field holds the object the method is invoked on; any
        // reflection failure is logged and the answer defaults to true.
        try {
            final Class companionClass =
                    Class.forName("com.yl.lib.sentry.hook.util.PrivacyClipBoardManager$Companion");
            final Field field =
                    Class.forName("com.yl.lib.sentry.hook.util.PrivacyClipBoardManager")
                            .getField("Companion");
            final Method method = companionClass.getDeclaredMethod("isReadClipboardEnable");
            return (boolean) method.invoke(field.get(null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 打开权限
     */
    private void enableClipboardRead() {
        // Uses the same Companion lookup as readClipboardEnable; failures are only logged, so the
        // caller cannot tell whether reading was enabled.
        try {
            final Class companionClass =
                    Class.forName("com.yl.lib.sentry.hook.util.PrivacyClipBoardManager$Companion");
            final Field field =
                    Class.forName("com.yl.lib.sentry.hook.util.PrivacyClipBoardManager")
                            .getField("Companion");
            final Method method = companionClass.getDeclaredMethod("openReadClipboard");
            method.invoke(field.get(null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭权限
     */
    private void disableClipboardRead() {
        // Mirrors enableClipboardRead but calls closeReadClipboard; failures are likewise only
        // logged.
        try {
            final Class companionClass =
                    Class.forName("com.yl.lib.sentry.hook.util.PrivacyClipBoardManager$Companion");
            final Field field =
                    Class.forName("com.yl.lib.sentry.hook.util.PrivacyClipBoardManager")
                            .getField("Companion");
            final Method method = companionClass.getDeclaredMethod("closeReadClipboard");
            method.invoke(field.get(null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
