// Stands in for the IM library's IMNotifySetting: three notification switches (pop, sound,
// vibrator) kept in SharedPreferences, all on by default.
package com.jalnelix.android.wdb.im.extent;

import android.content.Context;

public class IMNotifySetting {
    private static final IMNotifySetting INSTANCE = new IMNotifySetting();

    public static IMNotifySetting getInstance() {
        return INSTANCE;
    }

    private void put(Context context, String key, boolean on) {
        context.getSharedPreferences("im_notify_setting", Context.MODE_PRIVATE).edit().putBoolean(key, on).apply();
    }

    private boolean get(Context context, String key) {
        return context.getSharedPreferences("im_notify_setting", Context.MODE_PRIVATE).getBoolean(key, true);
    }

    public void openPop(Context context) {
        put(context, "pop", true);
    }

    public void closePop(Context context) {
        put(context, "pop", false);
    }

    public void openSound(Context context) {
        put(context, "sound", true);
    }

    public void closeSound(Context context) {
        put(context, "sound", false);
    }

    public void openVibrator(Context context) {
        put(context, "vibrator", true);
    }

    public void closeVibrator(Context context) {
        put(context, "vibrator", false);
    }

    public boolean enablePop(Context context) {
        return get(context, "pop");
    }

    public boolean isSoundEnable(Context context) {
        return get(context, "sound");
    }

    public boolean isVibratorEnable(Context context) {
        return get(context, "vibrator");
    }
}
