/*
 * Connects Flutter to device location and QR code handling by registering a LocationApi
 * implementation and a QrCodeApi implementation on the engine's messenger when attached. A
 * location request first uses the last known position. Otherwise it starts a fresh GPS request
 * whose several outcome callbacks all go through LocationResultHandler, so Flutter is answered at
 * most once. Permission checks combine the fine and coarse grants with a stored denial flag, which
 * permission requests update through a delegate activity. QR handling decodes an image by URL and
 * checks whether the decoded text resolves to an in-app route.
 */
package brirozo.plugins;

import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fenvolin.compat.permission.PermissionDelegateActivity;
import com.fenvolin.compat.permission.WDPermissionCompat;
import com.fenvolin.nav.Nav;
import com.tencent.map.geolocation.TencentLocation;
import com.jalnelix.android.wdb.business.common.util.GpsManager;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.wdb.qrcode.util.QrParseCodeUtil;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;

public class LocationPlugin extends SafeFlutterPlugin {

    public LocationPlugin() {
    }

    /**
     * Unused here; all traffic goes through the message channels registered in
     * onSafeAttachedToEngine.
     */
    @Override
    protected void onSafeMethodCall(MethodCall methodCall, SafeMethodCallHandler.SafeResult safeResult) throws Exception {

    }

    @Override
    public void onSafeAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Both APIs are registered on the same messenger from the binding.
        setUpQrCodeApi(binding.getBinaryMessenger());
        setUpLocationApi(binding.getBinaryMessenger());
    }

    @Override
    public void onSafeDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {

    }


    /**
     * Answers from a cached fix when one exists, else starts a fresh request. The callback
     * therefore runs either synchronously or later from the GPS callbacks.
     */
    static void requestCurrentLocation(LocationPigeons.ResultCallback<LocationPigeons.LocationInfo> callback) {
        GpsManager.LastKnownLocation lastLocation = GpsManager.getLastKnownLocation();
        // A latitude or longitude of exactly 0 counts as no fix, so a cached position such as (0,
        // 116.4) is ignored and a new request is made.
        if (lastLocation != null && lastLocation.latitude != 0 && lastLocation.longitude != 0) {
            LocationPigeons.LocationInfo.LocationInfoBuilder builder = new LocationPigeons.LocationInfo.LocationInfoBuilder();
            builder.setLatitude(lastLocation.latitude);
            builder.setLongitude(lastLocation.longitude);
            if (callback != null) {
                callback.onResult(builder.build());
            }
            return;
        }
        // Created before the GpsManager so the callbacks can reference it, then handed the manager
        // afterwards so it can stop updates once it delivers.
        LocationResultHandler resultHandler = new LocationResultHandler();
        GpsManager gpsManager = new GpsManager(AppUtil.getAppContext(), new GpsManager.LocationCallback() {
            @Override
            public void onLocationSuccess(TencentLocation tencentLocation) {
                Log.i("<><> gpsManager", "onLocationSuccess ");
                resultHandler.deliverLocation(tencentLocation, callback);
            }

            @Override
            public void onLocationFail(String reason) {
                Log.i("<><> gpsManager", "onLocationFail ");
                resultHandler.deliverLocation(null, callback);
            }

            @Override
            public void onLocationException(Exception e) {
                Log.i("<><> gpsManager", "onLocationException ");
                resultHandler.deliverLocation(null, callback);
            }

            // An unchanged location is still a usable fix and is delivered the same way as a
            // success.
            @Override
            public void onLocationUnChanged(TencentLocation tencentLocation) {
                Log.i("<><> gpsManager", "onLocationUnChanged ");
                resultHandler.deliverLocation(tencentLocation, callback);
            }
        });
        resultHandler.setGpsManager(gpsManager);
        // Stops any request already running on this manager, then starts one with arguments 300000
        // (5 * 60 * 1000) and 1000, via the NoCheck variant.
        gpsManager.stopLocation(AppUtil.getAppContext());
        gpsManager.requestLocationNoCheck(5 * 60 * 1000L, 1000);
    }

    static boolean hasLocationPermission() {
        // Both fine and coarse permissions must be granted; either one alone counts as no
        // permission.
        return WDPermissionCompat.hasPermission(AppUtil.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                && WDPermissionCompat.hasPermission(AppUtil.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void setUpLocationApi(BinaryMessenger messenger) {
        LocationPigeons.LocationApi.setUp(messenger, new LocationPigeons.LocationApi() {
            @Override
            public void checkLocationPermission(@NonNull LocationPigeons.ResultCallback<Integer> callback) {
                // 1 means granted. 0 means not granted with a recorded denial. -1 means not
                // granted with no recorded denial.
                if (hasLocationPermission()) {
                    callback.onResult(1);
                } else {
                    if (GpsManager.getLocationPermissionDeny()) {
                        callback.onResult(0);
                    } else {
                        callback.onResult(-1);
                    }
                }
            }

            @Override
            public void requestLocationPermission(@NonNull LocationPigeons.ResultCallback<Boolean> callback) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                // On Android 10 (Q), background location is requested together with the
                // foreground permissions; from Android 11 the system refuses such a request.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                }
                // The outcome is saved through GpsManager, so later checkLocationPermission calls
                // can tell the denied state (0) from the unrecorded one (-1).
                PermissionDelegateActivity.request(AppUtil.getAppContext(), null, false, new PermissionDelegateActivity.PermissionDelegateCallback() {
                    @Override
                    public void onGranted() {
                        GpsManager.saveLocationPermissionDeny(false);
                        callback.onResult(true);
                    }

                    @Override
                    public void onDenied() {
                        GpsManager.saveLocationPermissionDeny(true);
                        callback.onResult(false);
                    }
                }, false, permissions);
            }

            @Override
            public void getLocationInfo(@NonNull LocationPigeons.ResultCallback<LocationPigeons.LocationInfo> result) {
                requestCurrentLocation(result);
            }
        });
    }

    private static void setUpQrCodeApi(BinaryMessenger messenger) {
        QrCodePigeon.QrCodeApi.setUp(messenger, new QrCodePigeon.QrCodeApi() {
            @Override
            public QrCodePigeon.QrCodeData findQrCode(@NonNull QrCodePigeon.QrCodeData qrCodeData, BasicMessageChannel.Reply<Object> reply) {
                // Parsing runs only for a non-empty path. The reply is sent from the parse
                // callbacks, which is why this method returns null.
                if (!TextUtils.isEmpty(qrCodeData.getUrlPath())) {
                    QrParseCodeUtil.parseCodeByNetUrl(qrCodeData.getUrlPath(), new QrParseCodeUtil.OnParseCodeCallBack() {
                        @Override
                        public void onParseSuccess(String text) {
                            Log.i("findQrCode", "onParseSuccess " + text);
                            if (reply != null) {
                                QrCodePigeon.QrCodeData result = new QrCodePigeon.QrCodeData();
                                if (!TextUtils.isEmpty(text)) {
                                    result.setUrlPath(text);
                                    // The decoded text counts as an app link only when Nav
                                    // resolves it to an Intent; text with no matching route gives
                                    // false.
                                    result.setQrCodeUrl(Nav.from(AppUtil.getAppContext()).getIntent(Uri.parse(result.getUrlPath())) != null);
                                } else {
                                    // Empty decoded text is sent as an empty string and false
                                    // rather than as nulls.
                                    result.setUrlPath("");
                                    result.setQrCodeUrl(false);
                                }
                                HashMap map = new HashMap();
                                map.put("result", result.toMap());
                                reply.reply(map);
                            }
                        }

                        @Override
                        public void onParseFail() {
                            Log.i("findQrCode", "onParseFail ");
                            if (reply != null) {
                                // A failed parse replies with an empty QrCodeData, so both fields
                                // arrive as null on the Dart side.
                                QrCodePigeon.QrCodeData result = new QrCodePigeon.QrCodeData();
                                HashMap map = new HashMap();
                                map.put("result", result.toMap());
                                reply.reply(map);
                            }

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }
                return null;
            }

            @Override
            public QrCodePigeon.QrCodeData todoQrParams(@NonNull QrCodePigeon.QrCodeData input) {
                // qrCodeUrl is set to the inverse of what Nav.toUri returns for the path, and the
                // same input object is returned as the result.
                if (Nav.from(AppUtil.getAppContext()).toUri(input.getUrlPath())) {
                    input.setQrCodeUrl(false);
                } else {
                    input.setQrCodeUrl(true);
                }
                return input;
            }
        });
    }

    /**
     * Ensures a single answer when GpsManager reports several outcomes for one request.
     */
    static class LocationResultHandler {
        GpsManager gpsManager;
        boolean delivered = false;

        public void setGpsManager(GpsManager gpsManager) {
            this.gpsManager = gpsManager;
        }

        /**
         * Synchronized so outcomes arriving on different threads cannot both pass the delivered
         * check; every call, first or later, also stops location updates.
         */
        synchronized void deliverLocation(TencentLocation location, LocationPigeons.ResultCallback<LocationPigeons.LocationInfo> callback) {
            if (!delivered) {
                if (location != null) {
                    LocationPigeons.LocationInfo.LocationInfoBuilder builder = new LocationPigeons.LocationInfo.LocationInfoBuilder();
                    builder.setLatitude(location.getLatitude());
                    builder.setLongitude(location.getLongitude());
                    if (callback != null) {
                        callback.onResult(builder.build());
                    }
                } else {
                    if (callback != null) {
                        // Failures reach Flutter as a null LocationInfo under result rather than
                        // as an error entry.
                        callback.onResult(null);
                    }
                }
            }
            // Set on every call, even when the callback is null, so later outcomes are dropped.
            delivered = true;
            if (gpsManager != null) {
                gpsManager.stopLocation(AppUtil.getAppContext());
            }
        }
    }
}
