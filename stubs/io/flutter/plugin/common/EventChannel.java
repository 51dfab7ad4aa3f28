// Stand-in for the Flutter embedding's EventChannel: in-process, no engine.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Dart sends method calls "listen"/"cancel" (with the codec, StandardMethodCodec by default).
 * Events go to Dart as success/error envelopes on the same channel; end of stream is a null message.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new StreamRequests(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final class StreamRequests implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private Sink activeSink;

        StreamRequests(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = codec.decodeMethodCall(message);
            if (call.method.equals("listen")) {
                if (activeSink != null) { // a new listen replaces the old stream
                    activeSink.ended = true;
                    activeSink = null;
                    // A throwing onCancel from the replaced stream is swallowed here without
                    // logging, whereas Flutter's EventChannel logs it as an error before starting
                    // the new stream.
                    try {
                        handler.onCancel(null);
                    } catch (RuntimeException ignored) {
                        // the new stream starts anyway
                    }
                }
                Sink sink = new Sink();
                activeSink = sink;
                try {
                    // If onListen throws, the failure only goes back to Dart as an error envelope;
                    // this stub writes no log, unlike Flutter's EventChannel, which also logs it.
                    handler.onListen(call.arguments, sink);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    sink.ended = true;
                    activeSink = null;
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else if (call.method.equals("cancel")) {
                if (activeSink == null) {
                    reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                    return;
                }
                activeSink.ended = true;
                activeSink = null;
                // A throwing onCancel is only answered with an error envelope; Flutter's
                // EventChannel also logs the failure, this stub does not.
                try {
                    handler.onCancel(call.arguments);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else {
                reply.reply(null);
            }
        }
    }

    /** Ignores everything once the stream has ended or was cancelled. */
    private final class Sink implements EventSink {
        volatile boolean ended;

        @Override
        public void success(Object event) {
            if (!ended) {
                messenger.send(name, codec.encodeSuccessEnvelope(event));
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!ended) {
                messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
            }
        }

        @Override
        public void endOfStream() {
            if (!ended) {
                ended = true;
                messenger.send(name, null);
            }
        }
    }
}
