/*
 * Keeps one static, process-wide registry from a string key to a list of Subscriber objects; put
 * appends to a key's list and get reads it back.
 */
package com.jalnelix.android.wdb.brirozo;

import android.support.annotation.Keep;

import com.jalnelix.android.messager.core.Subscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class MessagerBundleSubscriberCenter {

    private static final Map SUBSCRIBERS = new HashMap();

    /**
     * Hands back the stored list itself, so edits by the caller change the registry; an unknown
     * key gives null.
     */
    public static List get(String key) {
        Object object = SUBSCRIBERS.get(key);
        if (object != null) {
            return (List)object;
        }
        return null;
    }

    public static void put(String key, Subscriber subscriber) {
        // A null or empty key or a null subscriber is dropped; an equal subscriber already listed
        // is skipped below.
        if (key == null || key.length() == 0 || subscriber == null) return;
        List subscribers = (List)SUBSCRIBERS.get(key);
        if (subscribers == null) {
            subscribers = new ArrayList<>();
            subscribers.add(subscriber);
            SUBSCRIBERS.put(key, subscribers);
            return;
        }
        if (subscribers.contains(subscriber)) return;
        subscribers.add(subscriber);
    }
}
