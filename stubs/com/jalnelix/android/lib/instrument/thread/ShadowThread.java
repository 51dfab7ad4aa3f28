// Stand-in for the maker's build-time thread-naming shim: names the thread and hands it back.
package com.jalnelix.android.lib.instrument.thread;

public class ShadowThread {
    public static Thread setThreadName(Thread thread, String name) {
        thread.setName(name);
        return thread;
    }
}
