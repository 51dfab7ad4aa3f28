// Stand-in for the maker's build-time thread-naming shim: a plain HandlerThread.
package com.jalnelix.android.lib.instrument.thread;

import android.os.HandlerThread;

public class ShadowHandlerThread {
    public static HandlerThread newHandlerThread(String name, String creator) {
        return new HandlerThread(name);
    }
}
