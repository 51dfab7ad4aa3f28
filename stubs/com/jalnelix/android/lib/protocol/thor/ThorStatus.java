// Stand-in for the API-gateway library's response status.
package com.jalnelix.android.lib.protocol.thor;

public class ThorStatus {
    private final int code;
    private final int subCode;
    private final String message;
    private final String description;
    private final String traceId;

    public ThorStatus(int code, int subCode, String message, String description, String traceId) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
        this.description = description;
        this.traceId = traceId;
    }

    public int getCode() { return code; }
    public int getSubCode() { return subCode; }
    public String getMessage() { return message; }
    public String getDescription() { return description; }
    public String getTraceId() { return traceId; }
}
