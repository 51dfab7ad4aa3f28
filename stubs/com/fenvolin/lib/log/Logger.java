// Stand-in for the company's logging library: a named logger writing to android.util.Log.
package com.fenvolin.lib.log;

import android.util.Log;

public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    public void i(String message) {
        Log.i(tag, String.valueOf(message));
    }
}
