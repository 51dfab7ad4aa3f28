// Stand-in for the Flutter embedding's DartExecutor: the engine's in-process BinaryMessenger, plus a Dart side for tests.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Everything runs synchronously on the calling thread; a reply given later still reaches its callback.
 * Buffers passed in are copied: bytes [position, limit), or [0, position) for a buffer filled and not
 * flipped (position == limit > 0). Buffers handed out are fresh copies at position 0.
 *
 * Dart side, for tests (a handler that has not replied when it returns: IllegalStateException, use a callback form):
 *  - Object dartInvoke(String channel, MethodCodec codec, String method, Object args): the success
 *    value; throws FlutterException for an error envelope; returns NOT_IMPLEMENTED for a null reply
 *    (notImplemented() or no handler).
 *  - void dartInvoke(String channel, MethodCodec codec, String method, Object args, MethodChannel.Result result)
 *  - <T> void dartSendMessage(String channel, MessageCodec<T> codec, T message, BasicMessageChannel.Reply<T> reply):
 *    the decoded reply (BasicMessageChannel, Pigeon).
 *  - void dartListen(String channel, MethodCodec codec, Object args): EventChannel "listen";
 *    throws FlutterException on an error reply, IllegalStateException if the channel has no handler.
 *  The dart* helpers send Longs that fit in 32 bits (also inside Maps/Lists) as Integers, like Dart ints.
 *  - Every platform-to-Dart send is recorded in order: dartReceivedMessages() (all), dartReceivedCalls(channel, codec) (decoded method calls),
 *    dartEvents(channel, codec) (EventChannel: success values, FlutterException for errors, END_OF_STREAM
 *    for a null message); dartClearReceived() forgets them.
 *  - platformChannels(): the channels that have a platform handler, sorted.
 *  - setDartHandler(String channel, BinaryMessageHandler handler): answers platform-to-Dart sends on the channel;
 *    without one they get a null reply (MethodChannel: notImplemented()).
 */
public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    public static final Object NOT_IMPLEMENTED = marker("NOT_IMPLEMENTED");
    public static final Object END_OF_STREAM = marker("END_OF_STREAM");

    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
    private final List<PlatformMessage> received = new ArrayList<>();
    private boolean executingDart;

    public boolean isExecutingDart() {
        return executingDart;
    }

    /** Only marks Dart as running. */
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        executingDart = true;
    }

    // ---- platform side (BinaryMessenger) ----

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        byte[] bytes = bytesOf(message);
        BinaryMessageHandler handler;
        synchronized (this) {
            received.add(new PlatformMessage(channel, bytes));
            handler = dartHandlers.get(channel);
        }
        if (handler != null) {
            deliver(handler, channel, buffer(bytes), callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    // ---- Dart side (tests) ----

    /** Dart's handler for a channel: it answers what the platform sends there. */
    public synchronized void setDartHandler(String channel, BinaryMessageHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** The channels that have a platform handler, sorted. */
    public synchronized List<String> platformChannels() {
        List<String> names = new ArrayList<>(platformHandlers.keySet());
        java.util.Collections.sort(names);
        return names;
    }

    private void dartSend(String channel, ByteBuffer message, BinaryReply callback) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = platformHandlers.get(channel);
        }
        deliver(handler, channel, buffer(bytesOf(message)), callback);
    }

    private ByteBuffer dartSend(String channel, ByteBuffer message) {
        Object[] reply = new Object[1];
        AtomicBoolean replied = new AtomicBoolean();
        dartSend(channel, message, answer -> {
            reply[0] = answer;
            replied.set(true);
        });
        if (!replied.get()) {
            throw new IllegalStateException("No reply yet on " + channel + "; use the callback form of dartSend");
        }
        return (ByteBuffer) reply[0];
    }

    public Object dartInvoke(String channel, MethodCodec codec, String method, Object args) {
        ByteBuffer reply = dartSend(channel, codec.encodeMethodCall(new MethodCall(method, asDart(args))));
        return reply == null ? NOT_IMPLEMENTED : codec.decodeEnvelope(reply);
    }

    public void dartInvoke(String channel, MethodCodec codec, String method, Object args, MethodChannel.Result result) {
        dartSend(channel, codec.encodeMethodCall(new MethodCall(method, asDart(args))), reply -> {
            if (reply == null) {
                result.notImplemented();
                return;
            }
            Object value;
            try {
                value = codec.decodeEnvelope(reply);
            } catch (FlutterException e) {
                result.error(e.code, e.getMessage(), e.details);
                return;
            }
            result.success(value);
        });
    }

    @SuppressWarnings("unchecked")
    public <T> void dartSendMessage(String channel, MessageCodec<T> codec, T message, BasicMessageChannel.Reply<T> reply) {
        dartSend(channel, codec.encodeMessage((T) asDart(message)), answer -> reply.reply(codec.decodeMessage(answer)));
    }

    public void dartListen(String channel, MethodCodec codec, Object args) {
        if (dartInvoke(channel, codec, "listen", args) == NOT_IMPLEMENTED) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
    }

    public synchronized List<PlatformMessage> dartReceivedMessages() {
        return new ArrayList<>(received);
    }

    private synchronized List<ByteBuffer> dartReceivedMessages(String channel) {
        List<ByteBuffer> messages = new ArrayList<>();
        for (PlatformMessage message : received) {
            if (message.channel.equals(channel)) {
                messages.add(message.message());
            }
        }
        return messages;
    }

    /** Null messages are skipped. */
    public List<MethodCall> dartReceivedCalls(String channel, MethodCodec codec) {
        List<MethodCall> calls = new ArrayList<>();
        for (ByteBuffer message : dartReceivedMessages(channel)) {
            if (message != null) {
                calls.add(codec.decodeMethodCall(message));
            }
        }
        return calls;
    }

    public List<Object> dartEvents(String channel, MethodCodec codec) {
        List<Object> events = new ArrayList<>();
        for (ByteBuffer message : dartReceivedMessages(channel)) {
            if (message == null) {
                events.add(END_OF_STREAM);
                continue;
            }
            try {
                events.add(codec.decodeEnvelope(message));
            } catch (FlutterException e) {
                events.add(e);
            }
        }
        return events;
    }

    public synchronized void dartClearReceived() {
        received.clear();
    }

    /** A message the platform sent to Dart. */
    public static final class PlatformMessage {
        public final String channel;
        private final byte[] bytes;

        PlatformMessage(String channel, byte[] bytes) {
            this.channel = channel;
            this.bytes = bytes;
        }

        /** A fresh copy at position 0, or null for a null message. */
        public ByteBuffer message() {
            return buffer(bytes);
        }
    }

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }

    // ---- internals ----

    /** Calls the handler with a reply that may be given once; no handler, or a handler that throws, gives a null reply. */
    private static void deliver(BinaryMessageHandler handler, String channel, ByteBuffer message, BinaryReply callback) {
        if (handler == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        AtomicBoolean replied = new AtomicBoolean();
        BinaryReply reply = answer -> {
            if (replied.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted on " + channel);
            }
            if (callback != null) {
                callback.reply(buffer(bytesOf(answer)));
            }
        };
        try {
            handler.onMessage(message, reply);
        } catch (RuntimeException e) {
            Log.e(TAG, "Uncaught exception in message handler for " + channel, e);
            if (!replied.get()) {
                reply.reply(null);
            }
        }
    }

    private static byte[] bytesOf(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer source = message.duplicate();
        if (!source.hasRemaining() && source.position() > 0) {
            source.flip();
        }
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        return bytes;
    }

    private static ByteBuffer buffer(byte[] bytes) {
        return bytes == null ? null : ByteBuffer.wrap(bytes.clone()).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static Object asDart(Object value) {
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        } else if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(asDart(entry.getKey()), asDart(entry.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(asDart(item));
            }
            return list;
        }
        return value;
    }

    private static Object marker(String name) {
        return new Object() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
