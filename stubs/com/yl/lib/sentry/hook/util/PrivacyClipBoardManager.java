// Stands in for the privacy-hook library's PrivacyClipBoardManager (reached by reflection through its
// Kotlin Companion): the clipboard-read switch, kept in memory, on by default.
package com.yl.lib.sentry.hook.util;

public class PrivacyClipBoardManager {
    public static final Companion Companion = new Companion();
    private static volatile boolean readEnable = true;

    public static final class Companion {
        public boolean isReadClipboardEnable() {
            return readEnable;
        }

        public void openReadClipboard() {
            readEnable = true;
        }

        public void closeReadClipboard() {
            readEnable = false;
        }
    }
}
