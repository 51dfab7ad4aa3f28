// Stand-in for the company's GPS manager over the Tencent location SDK: the device fix is set by tests (setTestLocation); last fix and the permission-deny flag are kept in SharedPreferences.
package com.jalnelix.android.wdb.business.common.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.tencent.map.geolocation.TencentLocation;

public class GpsManager {

    public interface LocationCallback {
        void onLocationSuccess(TencentLocation location);

        void onLocationFail(String reason);

        void onLocationException(Exception e);

        void onLocationUnChanged(TencentLocation location);
    }

    public static class LastKnownLocation {
        public final double latitude;
        public final double longitude;

        public LastKnownLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private static final String PREFS = "gps_manager";

    private final Context context;
    private final LocationCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public GpsManager(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Reads the device fix on the main looper (no permission check) and reports it: success for a new fix,
     * unchanged when it equals the last one, fail when the device has none. Repeats every intervalMs until stopped.
     */
    public void requestLocationNoCheck(long intervalMs, int requestLevel) {
        stopLocation(context);
        pending = new Runnable() {
            @Override
            public void run() {
                if (pending != this) {
                    return;
                }
                deliver();
                if (pending == this && intervalMs > 0) {
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
        handler.post(pending);
    }

    public void stopLocation(Context context) {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    private void deliver() {
        if (callback == null) {
            return;
        }
        SharedPreferences sp = prefs();
        if (sp == null || !sp.contains("device_lat")) {
            callback.onLocationFail("no location fix");
            return;
        }
        final double lat = Double.longBitsToDouble(sp.getLong("device_lat", 0));
        final double lng = Double.longBitsToDouble(sp.getLong("device_lng", 0));
        LastKnownLocation last = getLastKnownLocation();
        sp.edit().putLong("last_lat", Double.doubleToLongBits(lat)).putLong("last_lng", Double.doubleToLongBits(lng)).commit();
        TencentLocation fix = new TencentLocation() {
            @Override public double getLatitude() { return lat; }
            @Override public double getLongitude() { return lng; }
        };
        if (last != null && last.latitude == lat && last.longitude == lng) {
            callback.onLocationUnChanged(fix);
        } else {
            callback.onLocationSuccess(fix);
        }
    }

    /** The last fix a request delivered, or null. */
    public static LastKnownLocation getLastKnownLocation() {
        SharedPreferences sp = prefs();
        if (sp == null || !sp.contains("last_lat")) {
            return null;
        }
        return new LastKnownLocation(Double.longBitsToDouble(sp.getLong("last_lat", 0)), Double.longBitsToDouble(sp.getLong("last_lng", 0)));
    }

    public static boolean getLocationPermissionDeny() {
        SharedPreferences sp = prefs();
        return sp != null && sp.getBoolean("permission_deny", false);
    }

    public static void saveLocationPermissionDeny(boolean deny) {
        SharedPreferences sp = prefs();
        if (sp != null) sp.edit().putBoolean("permission_deny", deny).commit();
    }

    /** Test hook: the device's current position, reported by the next request. */
    public static void setTestLocation(double latitude, double longitude) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putLong("device_lat", Double.doubleToLongBits(latitude)).putLong("device_lng", Double.doubleToLongBits(longitude)).commit();
        }
    }

    private static SharedPreferences prefs() {
        Application app = AppUtil.getApplication();
        return app == null ? null : app.getSharedPreferences(PREFS, 0);
    }
}
