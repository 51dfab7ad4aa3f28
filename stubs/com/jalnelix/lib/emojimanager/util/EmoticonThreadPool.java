// Stands in for the company emoticon manager's EmoticonThreadPool.
package com.jalnelix.lib.emojimanager.util;

import android.os.Handler;
import android.os.Looper;

public class EmoticonThreadPool {
    public static class Pool {
        public static void executeInMainThread(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
