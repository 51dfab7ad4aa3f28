// Stand-in for the company's executor manager (a Kotlin object in the original): main() runs tasks on the main looper.
package com.jalnelix.android.lib.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class VExecutorManager {
    public static final VExecutorManager INSTANCE = new VExecutorManager();

    private VExecutorManager() {
    }

    /** Posts each task to the main looper (static, so Kotlin's VExecutorManager.main() and Java's INSTANCE.main() both compile). */
    public static Executor main() {
        return task -> new Handler(Looper.getMainLooper()).post(task);
    }
}
