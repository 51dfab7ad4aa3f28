// Stand-in for the analytics library's event record and its builder.
package com.jalnelix.android.lib.ut.api;

import com.jalnelix.android.lib.ut.core.ReportType;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class UTEventInfo {
    private final int eventId;
    private final String page;
    private final String arg1;
    private final String arg2;
    private final String arg3;
    private final Map<String, String> args;
    private final boolean success;
    private final String module;
    private final ReportType reportType;

    private UTEventInfo(Builder b, String page) {
        eventId = b.eventId;
        this.page = page;
        arg1 = b.arg1;
        arg2 = b.arg2;
        arg3 = b.arg3;
        args = Collections.unmodifiableMap(new LinkedHashMap<>(b.args));
        success = b.success;
        module = b.module;
        reportType = b.reportType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** A copy of this event attributed to {@code page} (used when the event carried none). */
    public UTEventInfo withPage(String page) {
        Builder b = new Builder();
        b.eventId = eventId;
        b.arg1 = arg1;
        b.arg2 = arg2;
        b.arg3 = arg3;
        b.args.putAll(args);
        b.success = success;
        b.module = module;
        b.reportType = reportType;
        return new UTEventInfo(b, page);
    }

    public int getEventId() { return eventId; }
    public String getPage() { return page; }
    public String getArg1() { return arg1; }
    public String getArg2() { return arg2; }
    /** Values are kept as strings, as the analytics wire format has them. */
    public Map<String, String> getArgs() { return args; }
    public ReportType getReportType() { return reportType; }

    @Override
    public String toString() {
        return "UTEventInfo{" + eventId + ", page=" + page + ", arg1=" + arg1 + ", arg2=" + arg2 + ", arg3=" + arg3
                + ", args=" + args + ", success=" + success + ", module=" + module + ", " + reportType + "}";
    }

    public static class Builder {
        private int eventId;
        private String page;
        private String arg1;
        private String arg2;
        private String arg3;
        private final Map<String, String> args = new LinkedHashMap<>();
        private boolean success = true;
        private String module;
        private ReportType reportType = ReportType.BATCH;

        public Builder setEventId(int eventId) { this.eventId = eventId; return this; }
        public Builder setPage(String page) { this.page = page; return this; }
        public Builder setArg1(String arg1) { this.arg1 = arg1; return this; }
        public Builder setArg2(String arg2) { this.arg2 = arg2; return this; }
        public Builder setArg3(String arg3) { this.arg3 = arg3; return this; }
        public Builder setSuccess(boolean success) { this.success = success; return this; }
        public Builder setModule(String module) { this.module = module; return this; }
        public Builder setReportType(ReportType reportType) { this.reportType = reportType; return this; }

        /** Adds each entry of an org.json object (null is ignored). */
        public Builder setArgs(org.json.JSONObject json) {
            if (json != null) {
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    args.put(key, String.valueOf(json.opt(key)));
                }
            }
            return this;
        }

        /** Adds each entry of a fastjson object (null is ignored). */
        public Builder setArgs(com.alibaba.fastjson.JSONObject json) {
            if (json != null) {
                for (Map.Entry<String, Object> e : json.entrySet()) {
                    Object v = e.getValue();
                    args.put(e.getKey(), v instanceof String ? (String) v : com.alibaba.fastjson.JSON.toJSONString(v));
                }
            }
            return this;
        }

        public UTEventInfo build() {
            return new UTEventInfo(this, page);
        }
    }
}
