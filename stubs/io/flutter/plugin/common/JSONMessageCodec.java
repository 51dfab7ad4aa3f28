// Stand-in for the Flutter embedding's JSONMessageCodec: UTF-8 JSON via org.json, in-process.
package io.flutter.plugin.common;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Decodes to org.json values: JSONObject, JSONArray, String, Integer/Long/Double, Boolean, JSONObject.NULL. */
public final class JSONMessageCodec implements MessageCodec<Object> {
    public static final JSONMessageCodec INSTANCE = new JSONMessageCodec();

    private JSONMessageCodec() {
    }

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        Object json = wrap(message);
        String text = json instanceof String ? JSONObject.quote((String) json) : json.toString();
        // Returns a heap buffer at position 0. Flutter's codec returns a direct buffer whose
        // position is left at the end of the written bytes.
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        try {
            JSONTokener tokener = new JSONTokener(new String(bytes, StandardCharsets.UTF_8));
            Object value = tokener.nextValue();
            if (tokener.nextClean() != 0) { // only whitespace may follow
                throw new IllegalArgumentException("Invalid JSON");
            }
            return value;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /** Java value to org.json value: Map to JSONObject, Collection/array to JSONArray, null to NULL. */
    static Object wrap(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL
                || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(wrap(item));
            }
            return array;
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(wrap(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            try {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid JSON value", e);
            }
            return object;
        }
        // Any other object becomes its toString() here. Flutter's JSONUtil.wrap does that only for
        // java.* classes and gives null for other types.
        return value.toString();
    }
}
