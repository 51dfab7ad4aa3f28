// Stand-in for the company's remote config center: config values kept in SharedPreferences (as text; objects as JSON) with change listeners.
package com.qualator.configcenter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.wdb.business.tool.AppUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigCenter {
    public interface OnConfigChangedListener {
        void configChanged(String key, Object value);
    }

    private static final ConfigCenter INSTANCE = new ConfigCenter();
    private static final String PREFS = "config_center";

    private final Map<String, List<OnConfigChangedListener>> listeners = new LinkedHashMap<>();

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    /** The config value as {@code type}: String gives the stored text; other types are read from it as JSON. Null when unset. */
    @SuppressWarnings("unchecked")
    public <T> T getConfigSync(Context context, String key, Class<T> type) {
        SharedPreferences sp = prefs(context);
        String text = sp == null || key == null ? null : sp.getString(key, null);
        if (text == null) {
            return null;
        }
        if (type == null || type == String.class || type == Object.class) {
            return (T) text;
        }
        return JSON.parseObject(text, type);
    }

    public synchronized void addConfigChangedListener(Context context, String key, OnConfigChangedListener listener) {
        if (key == null || listener == null) {
            return;
        }
        List<OnConfigChangedListener> list = listeners.get(key);
        if (list == null) {
            listeners.put(key, list = new ArrayList<>());
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** Removes the listener from every key. */
    public synchronized void removeConfigChangedListener(Context context, OnConfigChangedListener listener) {
        for (List<OnConfigChangedListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    /**
     * Sets a config value (as remote config would deliver it): a String is stored as is, anything else as JSON;
     * null removes it. When the text changes, the key's listeners get (key, text) on the main looper.
     */
    public void setConfig(String key, Object value) {
        SharedPreferences sp = prefs(null);
        if (sp == null || key == null) {
            return;
        }
        String text = value == null ? null : value instanceof String ? (String) value : JSON.toJSONString(value);
        String old = sp.getString(key, null);
        if (text == null) sp.edit().remove(key).commit();
        else sp.edit().putString(key, text).commit();
        if (text == null ? old == null : text.equals(old)) {
            return;
        }
        List<OnConfigChangedListener> targets;
        synchronized (this) {
            List<OnConfigChangedListener> list = listeners.get(key);
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnConfigChangedListener l : targets) {
                l.configChanged(key, text);
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        Context ctx = context != null ? context.getApplicationContext() : null;
        if (ctx == null) {
            Application app = AppUtil.getApplication();
            ctx = app;
        }
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, 0);
    }
}
