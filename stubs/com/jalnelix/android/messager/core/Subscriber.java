// Stand-in for the in-process message bus's subscriber record: an object and the method that receives a route's messages.
package com.jalnelix.android.messager.core;

import java.lang.reflect.Method;

public class Subscriber {
    private final Object target;
    private final String route;
    private final String methodName;
    private final Class<?> paramType;

    /** paramType null: the method takes no argument. */
    public Subscriber(Object target, String route, String methodName, Class<?> paramType) {
        this.target = target;
        this.route = route;
        this.methodName = methodName;
        this.paramType = paramType;
    }

    public Object getTarget() { return target; }
    public String getRoute() { return route; }
    public String getMethodName() { return methodName; }
    public Class<?> getParamType() { return paramType; }

    /** Calls the method on the target with the message (or with none). */
    public void invoke(Object message) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Object receiver = target instanceof Class ? null : target;
        for (; c != null; c = c.getSuperclass()) {
            try {
                Method m = paramType == null ? c.getDeclaredMethod(methodName) : c.getDeclaredMethod(methodName, paramType);
                m.setAccessible(true);
                if (paramType == null) m.invoke(receiver);
                else m.invoke(receiver, message);
                return;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(methodName + " on " + target);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Subscriber)) return false;
        Subscriber s = (Subscriber) o;
        return s.target == target && eq(s.route, route) && eq(s.methodName, methodName) && s.paramType == paramType;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(target) * 31 + (route == null ? 0 : route.hashCode()) * 17 + (methodName == null ? 0 : methodName.hashCode());
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
