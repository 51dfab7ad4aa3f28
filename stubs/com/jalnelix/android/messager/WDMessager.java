// Stands in for the company in-process message bus (WDMessager).
package com.jalnelix.android.messager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.jalnelix.android.messager.core.WDMessage;
import com.jalnelix.android.wdb.business.tool.AppUtil;
import com.jalnelix.android.messager_annotation.ThreadMode;
import com.jalnelix.android.messager_annotation.WDSubscribe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Route -> subscribers (object + method). A post calls each subscriber of its route by reflection
 * on the main thread (directly when posted there), passing the message when the method takes one.
 * Subscriptions belong to one Application; a new one (a new Robolectric test) starts with none.
 */
public class WDMessager {
    private static final WDMessager INSTANCE = new WDMessager();

    private final Map<String, List<Sub>> routes = new LinkedHashMap<>();
    private Application owner;

    public static WDMessager getInstance() {
        return INSTANCE;
    }

    /** Subscribes every @WDSubscribe method of the object. */
    public synchronized void register(Object subscriber) {
        for (Method m : subscriber.getClass().getMethods()) {
            WDSubscribe s = m.getAnnotation(WDSubscribe.class);
            if (s != null) {
                add(s.route(), new Sub(subscriber, m));
            }
        }
    }

    public synchronized void registerIfAbsent(Object subscriber, String route, ThreadMode mode, String methodName,
                                              Class<?> paramType) throws NoSuchMethodException {
        for (Sub sub : list(route)) {
            if (sub.target == subscriber) {
                return;
            }
        }
        add(route, new Sub(subscriber, subscriber.getClass().getMethod(methodName, paramType)));
    }

    public synchronized void unregister(Object subscriber, String route) {
        List<Sub> subs = routes.get(route);
        if (subs != null) {
            subs.removeIf(sub -> sub.target == subscriber);
        }
    }

    public void post(String route) {
        post(WDMessage.builder().route(route).build());
    }

    public void post(WDMessage message) {
        List<Sub> subs;
        synchronized (this) {
            subs = new ArrayList<>(list(message.getRoute()));
        }
        for (Sub sub : subs) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                sub.call(message);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> sub.call(message));
            }
        }
    }

    private void sync() {
        if (AppUtil.getApplication() != owner) {
            owner = AppUtil.getApplication();
            routes.clear();
        }
    }

    private void add(String route, Sub sub) {
        sync();
        routes.computeIfAbsent(route, r -> new ArrayList<>()).add(sub);
    }

    private List<Sub> list(String route) {
        sync();
        List<Sub> subs = routes.get(route);
        return subs == null ? new ArrayList<>() : subs;
    }

    private static final class Sub {
        final Object target;
        final Method method;

        Sub(Object target, Method method) {
            this.target = target;
            this.method = method;
        }

        void call(WDMessage message) {
            try {
                if (method.getParameterCount() == 0) {
                    method.invoke(target);
                } else {
                    method.invoke(target, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
