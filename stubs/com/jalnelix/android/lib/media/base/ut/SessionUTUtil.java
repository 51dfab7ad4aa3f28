// Stands in for the media creation library's SessionUTUtil: the id of the current creation session.
package com.jalnelix.android.lib.media.base.ut;

import java.util.UUID;

public class SessionUTUtil {
    private static String sessionId;

    /** A new session begins with each creation flow. */
    public static synchronized void newSession() {
        sessionId = UUID.randomUUID().toString();
    }

    public static synchronized String getSessionId() {
        return sessionId;
    }
}
