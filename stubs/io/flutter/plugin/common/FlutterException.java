// Stand-in for the Flutter embedding's FlutterException: an error envelope (code, message, details) as an exception.
package io.flutter.plugin.common;

public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    public FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    @Override
    public String toString() {
        return "FlutterException(" + code + ", " + getMessage() + ", " + details + ")";
    }
}
