// Stand-in for the company's API gateway client (Thor): requests are answered by handlers registered per scope/name/version instead of the network.
package com.jalnelix.android.lib.protocol.thor;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.jalnelix.android.wdb.business.tool.AppUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThorManager {
    public static final int ENV_PRE = 1;
    private static final int ENV_ONLINE = 2;

    /** Computes an API's response from the request params: any object (a bean, Map or JSON text); throw ThorException for a business failure. */
    public interface ThorHandler {
        Object handle(Map<String, Object> request) throws Exception;
    }

    private static final ThorManager INSTANCE = new ThorManager();

    private final Map<String, ThorHandler> handlers = new HashMap<>();
    private final List<ThorBuilder> requestLog = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "thor-worker");
        t.setDaemon(true);
        return t;
    });
    private Application owner;

    public static ThorManager getInstance() {
        return INSTANCE;
    }

    /** Handlers and the request log belong to one Application; a new one (a new Robolectric test) starts with none. */
    private void sync() {
        Application app = AppUtil.getApplication();
        if (app != owner) {
            owner = app;
            handlers.clear();
            requestLog.clear();
        }
    }

    public synchronized void registerHandler(String scope, String name, String version, ThorHandler handler) {
        sync();
        handlers.put(key(scope, name, version), handler);
    }

    /** Test hook: copies of the requests executed so far, oldest first. */
    public synchronized List<ThorBuilder> getRequestLog() {
        sync();
        return new ArrayList<>(requestLog);
    }

    /** Gateway environment (e.g. ENV_PRE), kept in SharedPreferences; ENV_ONLINE until set. */
    public int getEnv() {
        SharedPreferences sp = prefs();
        return sp == null ? ENV_ONLINE : sp.getInt("env", ENV_ONLINE);
    }

    public void setEnv(int env) {
        SharedPreferences sp = prefs();
        if (sp != null) sp.edit().putInt("env", env).commit();
    }

    public void executeAPIAsync(ThorBuilder builder, ThorCallback<?> callback) {
        execute(builder, callback, null);
    }

    /** A proxy whose @ThorApi methods send their non-callback argument (a Map or a bean's fields) as the request. */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return service.getName() + "@Thor";
                }
            }
            ThorApi api = method.getAnnotation(ThorApi.class);
            if (api == null) {
                throw new UnsupportedOperationException(method + " has no @ThorApi");
            }
            ThorCallback<?> callback = null;
            Type declared = null;
            Object request = null;
            Type[] types = method.getGenericParameterTypes();
            for (int i = 0; args != null && i < args.length; i++) {
                if (args[i] instanceof ThorCallback) {
                    callback = (ThorCallback<?>) args[i];
                    declared = types[i] instanceof ParameterizedType ? ((ParameterizedType) types[i]).getActualTypeArguments()[0] : null;
                } else if (request == null) {
                    request = args[i];
                }
            }
            ThorBuilder builder = ThorBuilder.newThorBuilder().setScope(api.scope()).setName(api.name()).setVersion(api.version())
                    .setRequest(toMap(request));
            execute(builder, callback, declared);
            return null;
        });
    }

    private void execute(ThorBuilder source, ThorCallback<?> callback, Type declaredType) {
        final ThorBuilder b = ThorBuilder.newThorBuilder().setHost(source.getHost()).setScope(source.getScope()).setName(source.getName())
                .setVersion(source.getVersion()).setEncrypt(source.isEncrypt()).setCallbackOnUI(source.isCallbackOnUI())
                .setRequest(new LinkedHashMap<>(source.getRequest()));
        final ThorHandler handler;
        synchronized (this) {
            sync();
            requestLog.add(b);
            handler = handlers.get(key(b.getScope(), b.getName(), b.getVersion()));
        }
        final Type type = responseType(callback, declaredType);
        Runnable task = () -> {
            String traceId = UUID.randomUUID().toString().replace("-", "");
            Object value;
            ThorException failure = null;
            try {
                if (isEmpty(b.getScope()) || isEmpty(b.getName()) || isEmpty(b.getVersion())) {
                    throw new ThorException(ThorException.CODE_BAD_REQUEST, "scope, name and version are required");
                }
                if (handler == null) {
                    throw new ThorException(ThorException.CODE_API_NOT_FOUND, "no API " + b.getScope() + "/" + b.getName() + "/" + b.getVersion());
                }
                Object raw = handler.handle(new LinkedHashMap<>(b.getRequest()));
                try {
                    value = convert(raw, type);
                } catch (RuntimeException e) {
                    throw new ThorException(ThorException.CODE_PARSE_ERROR, "cannot read response as " + type + ": " + e.getMessage());
                }
            } catch (ThorException e) {
                failure = e;
                value = null;
            } catch (Exception e) {
                failure = new ThorException(ThorException.CODE_SERVER_ERROR, String.valueOf(e.getMessage()));
                value = null;
            }
            if (callback == null) {
                return;
            }
            if (failure != null) {
                failure.setTraceId(traceId);
                callback.onFailure(failure);
            } else {
                callback.onSuccess(new ThorStatus(0, 0, "success", "", traceId), value);
            }
        };
        if (b.isCallbackOnUI()) {
            new Handler(Looper.getMainLooper()).post(task);
        } else {
            worker.execute(task);
        }
    }

    /** The T of the callback's subclass (e.g. ThorCallback<Integer>), else the declared parameter's, else null. */
    private static Type responseType(ThorCallback<?> callback, Type declared) {
        for (Class<?> c = callback == null ? null : callback.getClass(); c != null && c != ThorCallback.class; c = c.getSuperclass()) {
            Type t = c.getGenericSuperclass();
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == ThorCallback.class) {
                Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                if (!(arg instanceof TypeVariable)) return arg;
                break;
            }
        }
        return declared instanceof TypeVariable ? null : declared;
    }

    private static Object convert(Object raw, Type type) {
        if (raw == null || type == null || type == Object.class) {
            return raw;
        }
        if (type == String.class) {
            return raw instanceof String ? raw : JSON.toJSONString(raw);
        }
        if (type instanceof Class && ((Class<?>) type).isInstance(raw)) {
            return raw;
        }
        Object value = JSON.parseObject(raw instanceof String ? (String) raw : JSON.toJSONString(raw), type);
        if (value == null) {
            throw new IllegalArgumentException("empty response");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object request) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (request instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) request).entrySet()) map.put(String.valueOf(e.getKey()), e.getValue());
        } else if (request != null) {
            for (Class<?> c = request.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || map.containsKey(f.getName())) continue;
                    try {
                        f.setAccessible(true);
                        map.put(f.getName(), f.get(request));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return map;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String key(String scope, String name, String version) {
        return scope + "/" + name + "/" + version;
    }

    private static SharedPreferences prefs() {
        Application app = AppUtil.getApplication();
        return app == null ? null : app.getSharedPreferences("thor", 0);
    }
}
