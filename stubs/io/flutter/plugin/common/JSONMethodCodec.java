// Stand-in for the Flutter embedding's JSONMethodCodec: UTF-8 JSON method calls and envelopes, in-process.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Method call = {"method": name, "args": args}. Success envelope = [result]. Error envelope =
 * [code, message, details]. Decoded arguments/results are org.json values, with a top-level
 * JSONObject.NULL turned into null.
 */
public final class JSONMethodCodec implements MethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private JSONMethodCodec() {
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        try {
            JSONObject call = new JSONObject();
            call.put("method", methodCall.method);
            call.put("args", JSONMessageCodec.wrap(methodCall.arguments));
            return JSONMessageCodec.INSTANCE.encodeMessage(call);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        Object json = JSONMessageCodec.INSTANCE.decodeMessage(methodCall);
        if (json instanceof JSONObject && ((JSONObject) json).opt("method") instanceof String) {
            JSONObject call = (JSONObject) json;
            return new MethodCall(call.optString("method"), unwrap(call.opt("args")));
        }
        throw new IllegalArgumentException("Invalid method call: " + json);
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return JSONMessageCodec.INSTANCE.encodeMessage(new JSONArray().put(JSONMessageCodec.wrap(result)));
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return JSONMessageCodec.INSTANCE.encodeMessage(new JSONArray()
                .put(JSONMessageCodec.wrap(errorCode))
                .put(JSONMessageCodec.wrap(errorMessage))
                .put(JSONMessageCodec.wrap(errorDetails)));
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        Object json = JSONMessageCodec.INSTANCE.decodeMessage(envelope);
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if (array.length() == 1) {
                return unwrap(array.opt(0));
            }
            if (array.length() == 3) {
                Object code = unwrap(array.opt(0));
                Object message = unwrap(array.opt(1));
                if (code instanceof String && (message == null || message instanceof String)) {
                    throw new FlutterException((String) code, (String) message, unwrap(array.opt(2)));
                }
            }
        }
        throw new IllegalArgumentException("Invalid envelope: " + json);
    }

    private static Object unwrap(Object value) {
        return value == JSONObject.NULL ? null : value;
    }
}
