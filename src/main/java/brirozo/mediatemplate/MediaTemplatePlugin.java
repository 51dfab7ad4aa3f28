/*
 * Serves the wdb_media_create_template_channel method channel with two calls.
 * getMediaEffectsDetail looks up a material's detail by numeric id through MaterialBoxManager and
 * replies with a map. skipMediaCreate routes the app to a given URL. A lookup's success and its
 * failure are both sent as a successful reply; the map carries either data and isSuccess or code
 * and errorMsg, so the Dart side must read the map to tell them apart.
 */
package brirozo.mediatemplate;

import android.text.TextUtils;

import com.jalnelix.android.lib.media.materialbox.MaterialBoxManager;
import com.jalnelix.android.lib.media.materialbox.MaterialResourceCallback;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.route.RouteUtils;

import brirozo.base.SafeFlutterPlugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class MediaTemplatePlugin extends SafeFlutterPlugin {
    private FlutterPluginBinding binding;
    /**
     * Static, so it holds the channel of the most recently attached instance, shared by all
     * instances.
     */
    private static MethodChannel channel;

    @Override
    public void onSafeAttachedToEngine(FlutterPluginBinding binding) {
        this.binding = binding;
        channel = new MethodChannel(binding.getBinaryMessenger(), "wdb_media_create_template_channel");
        channel.setMethodCallHandler(this);

    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPluginBinding binding) {
        channel = null;
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeResult result) {
        switch (call.method) {
            case "getMediaEffectsDetail":
                //获取素材详情
                String effectId = call.argument("effectId");
                long eid = -1;
                try {
                    // A null or non-numeric id makes parseLong throw. The exception is printed and
                    // eid stays -1, so an effectId of "abc" ends in the 400 reply.
                    eid = Long.parseLong(effectId);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Only positive ids are looked up. Zero, negative and unparseable ids skip the
                // request and are answered with code "400".
                if (eid > 0) {
                    // The reply is sent later from this callback, through the SafeResult captured
                    // here, so only one reply reaches Flutter even if the callback fires more than
                    // once.
                    MaterialBoxManager.getInstance().getMaterialDetailInfo(eid, new MaterialResourceCallback<String>() {
                        @Override
                        public void onSuccess(String detail) {
                            sendDetail(detail);
                        }

                        private void sendDetail(String detail) {
                            HashMap<String, Object> params = new HashMap<>();
                            if (detail != null) {
                                params.put("data", detail);
                                params.put("isSuccess", true);
                                result.success(params);
                            } else {
                                // A null detail counts as a failure with code "1104", but it is
                                // still sent through success.
                                params.put("code", "1104");
                                params.put("errorMsg", "fetch is null");
                                result.success(params);
                            }
                        }

                        @Override
                        public void onFail(int errCode, String errorMessage) {
                            HashMap<String, Object> params = new HashMap<>();
                            // The numeric error code is sent as a string, matching the "400" and
                            // "1104" codes; for example, 500 becomes "500".
                            params.put("code", String.valueOf(errCode));
                            params.put("errorMsg", errorMessage);
                            result.success(params);
                        }

                    });
                } else {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("code", "400");
                    params.put("errorMsg", "invalid effectId: " + effectId);
                    result.success(params);
                }
                break;
            case "skipMediaCreate":
                String jumpUrl = call.argument("jumpUrl");
                // A null or empty jumpUrl skips routing, but the call is still answered with null.
                if (!TextUtils.isEmpty(jumpUrl)) {
                    RouteUtils.route(AppUtil.getAppContext(), jumpUrl);
                }
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }
}
