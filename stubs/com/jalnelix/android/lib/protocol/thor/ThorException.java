// Stand-in for the API-gateway library's failure: code, sub-code, message, description and trace id.
package com.jalnelix.android.lib.protocol.thor;

public class ThorException extends Exception {
    /** Missing scope, name or version. */
    public static final int CODE_BAD_REQUEST = 400;
    /** No handler registered for scope/name/version. */
    public static final int CODE_API_NOT_FOUND = 404;
    /** The handler threw something other than a ThorException. */
    public static final int CODE_SERVER_ERROR = 500;
    /** The response could not be turned into the callback's type. */
    public static final int CODE_PARSE_ERROR = 600;

    private final int code;
    private final int subCode;
    private final String description;
    private String traceId;

    public ThorException(int code, String message) {
        this(code, 0, message, message);
    }

    public ThorException(int code, int subCode, String message, String description) {
        super(message);
        this.code = code;
        this.subCode = subCode;
        this.description = description;
    }

    public int getCode() { return code; }
    public int getSubCode() { return subCode; }
    public String getDescription() { return description; }
    public String getTraceId() { return traceId; }

    void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
