// Stand-in for the analytics library's report policy: batched (default) or sent at once.
package com.jalnelix.android.lib.ut.core;

public enum ReportType {
    BATCH,
    IMMEDIATELY
}
