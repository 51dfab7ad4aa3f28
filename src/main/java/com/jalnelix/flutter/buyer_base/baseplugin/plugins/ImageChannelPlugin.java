/*
 * Streams an image fetched by Fresco's pipeline to Dart in pieces and answers a few image settings
 * calls on the "wdb_native_img_channel" method channel. A "fetchImageStream" call registers a new
 * EventChannel under a name Dart supplies. When Dart listens on it with a url and requestId,
 * loadImage starts an encoded-image fetch. It emits progress doubles (5, 35, then up to 100) and
 * raw byte arrays on the same sink, then ends the stream. The shared sources map ties each
 * requestId to its in-flight DataSource so that "cancelImage" can close it; the subscriber removes
 * the entry once the fetch finishes, fails or is cancelled.
 */
package com.jalnelix.flutter.buyer_base.baseplugin.plugins;

import android.net.Uri;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalnelix.android.lib.executor.VExecutorManager;
import com.qualator.wdimage.imagelib.WdImage;

import brirozo.base.SafeFlutterPlugin;
import brirozo.base.SafeMethodCallHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class ImageChannelPlugin extends SafeFlutterPlugin {

    /**
     * Static, so it is shared by every instance; it is set on attach and cleared on detach.
     */
    private static MethodChannel channel;
    private BinaryMessenger messenger;

    /**
     * Maps requestId to its live DataSource; a second fetch with the same requestId replaces the
     * earlier entry, so cancelImage can only reach the newest one.
     */
    private Map<String, DataSource> sources = new HashMap<>();

    @Override
    public void onSafeAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "wdb_native_img_channel");
        channel.setMethodCallHandler(this);
        // Kept because fetchImageStream opens new EventChannels on this messenger long after
        // attach; it is null after detach.
        messenger = flutterPluginBinding.getBinaryMessenger();
    }

    @Override
    public void onSafeDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = null;
        messenger = null;
    }

    @Override
    protected void onSafeMethodCall(MethodCall call, SafeMethodCallHandler.SafeResult result) {
        switch (call.method) {
            case "isTrafficSaveEnable":
                result.success(WdImage.getInstance().isTrafficSaveEnable());
                break;
            case "setTrafficSaveEnable":
                // The argument must be a non-null boolean, because a null would fail while
                // unboxing into the primitive.
                boolean enable = call.arguments();
                WdImage.getInstance().setTrafficSaveEnable(enable);
                result.success(null);
                break;
            case "fetchImageStream":
                fetchImageStream(call, result);
                break;
            case "cancelImage":
                cancelImage(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Looks up the DataSource by the requestId sent as the bare argument and closes it. The entry
     * is not removed here; removal happens in the subscriber's finished, failure and cancellation
     * handlers.
     */
    private void cancelImage(MethodCall call, MethodChannel.Result result) {
        String requestId = call.arguments();
        DataSource dataSource = sources.get(requestId);
        if (dataSource != null) {
            dataSource.close();
        }
        // Replies with success even when the id is unknown or already finished, so cancelling
        // twice is harmless.
        result.success(null);
    }

    private void fetchImageStream(MethodCall call, MethodChannel.Result result) {
        Map<String, String> arguments = call.arguments();
        String streamName = arguments.get("streamName");
        // A fresh EventChannel per fetch, named by Dart; Dart must call this method before
        // listening, since the stream handler only exists once this runs.
        EventChannel eventChannel = new EventChannel(messenger, streamName);
        eventChannel.setStreamHandler(
                new EventChannel.StreamHandler() {

                    @Override
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        try {
                            // Any bad listen argument, such as a non-map or a missing url that
                            // makes Uri.parse fail, lands in the catch and is sent as stream error
                            // "-1".
                            Map<String, Object> mapParam = (Map<String, Object>) arguments;
                            String url = (String) mapParam.get("url");
                            String requestId = (String) mapParam.get("requestId");
                            Map headers = (Map) mapParam.get("headers");
                            loadImage(requestId, url, headers, events);
                        } catch (Exception e) {
                            events.error("-1", e.getMessage(), null);
                        }
                    }

                    @Override
                    public void onCancel(Object arguments) {
                        // Clears the handler when Dart stops listening, so the stream name no
                        // longer answers listen calls.
                        eventChannel.setStreamHandler(null);
                    }
                }
        );
        // The method call completes at once, before any data; all image results travel over the
        // event stream.
        result.success(null);
    }

    private void loadImage(String requestId, String url, Map<String, String> headers, EventChannel.EventSink eventSink) {
        // Progressive rendering is on, and the listener turns pipeline milestones into progress
        // values: 5 when the request starts and 35 when it succeeds. The byte loop below covers
        // the range from 35 to 100.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setProgressiveRenderingEnabled(true).setRequestListener(new RequestListener() {
            @Override
            public void onRequestStart(ImageRequest request, Object callerContext, String requestId, boolean isPrefetch) {
                // Sink calls are posted through the executor from VExecutorManager.INSTANCE.main()
                // instead of being made directly on the pipeline's callback thread.
                VExecutorManager.INSTANCE.main().execute(() -> reportStartProgress(eventSink));
            }

            @Override
            public void onProducerStart(String requestId, String producerName) {

            }

            @Override
            public void onProducerEvent(String requestId, String producerName, String producerEventName) {
            }

            @Override
            public void onProducerFinishWithSuccess(String requestId, String producerName, Map<String, String> extraMap) {
            }

            @Override
            public void onProducerFinishWithFailure(String requestId, String producerName, Throwable t, Map<String, String> extraMap) {
            }

            @Override
            public void onProducerFinishWithCancellation(String requestId, String producerName, Map<String, String> map) {
            }

            @Override
            public void onUltimateProducerReached(String requestId, String producerName, boolean successful) {
            }

            @Override
            public boolean requiresExtraMap(String requestId) {
                return false;
            }

            @Override
            public void onRequestSuccess(ImageRequest request, String requestId, boolean isPrefetch) {
                // Sent when the pipeline reports success; the byte chunks that follow in
                // onNewResultImpl push progress past 35.
                VExecutorManager.INSTANCE.main().execute(() -> reportRequestProgress(eventSink));
            }

            private void reportRequestProgress(EventChannel.EventSink eventSink) {
                eventSink.success(35.0);
            }

            private void reportStartProgress(EventChannel.EventSink eventSink) {
                eventSink.success(5.0);
            }

            @Override
            public void onRequestFailure(ImageRequest request, String requestId, Throwable throwable, boolean isPrefetch) {
            }

            @Override
            public void onRequestCancellation(String requestId) {
            }
        }).build();
        // the event sink is handed to the pipeline as caller context
        DataSource<CloseableReference<PooledByteBuffer>> dataSource = Fresco.getImagePipeline().fetchEncodedImage(imageRequest, eventSink);
        sources.put(requestId, dataSource);
        // The subscriber runs on Fresco's UI-thread immediate executor, so the sink calls below
        // are made on that thread.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {

            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                // Progressive fetches can deliver intermediate results; only the final one is
                // streamed, so Dart receives each byte once.
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<PooledByteBuffer> image = dataSource.getResult();
                try {
                    if (image != null && image.get() != null) {
                        PooledByteBuffer pooledByteBuffer = image.get();
                        // Reads up to 10240 bytes at a time. For example, a 25600-byte image goes
                        // out as 10240, 10240 and 5120 bytes.
                        int bufferSize = 1024 * 10;
                        byte[] chunk = new byte[bufferSize];
                        int read = 0;
                        int max = pooledByteBuffer.size();
                        while (read < max) {
                            int count = pooledByteBuffer.read(read, chunk, 0, Math.min(bufferSize, max - read));
                            read += count;
                            // A full read sends the chunk array itself. A shorter last read is
                            // copied into an array of exactly count bytes, so bytes left over from
                            // an earlier read are not sent.
                            if (count == bufferSize) {
                                eventSink.success(chunk);
                            } else {
                                byte[] data = new byte[count];
                                System.arraycopy(chunk, 0, data, 0, count);
                                eventSink.success(data);
                            }
                            // Maps the bytes read onto the range 35 to 100. With max 25600, this
                            // gives 35 + 0.4*65 = 61, then 87, then 100 after the last chunk.
                            double progress = 35.0 + ((double) read / max) * 65.0;
                            eventSink.success(progress);
                        }
                        // The stream closes only after every byte and progress event; a null
                        // result instead becomes error "-1".
                        eventSink.endOfStream();
                    } else {
                        eventSink.error("-1", "Error on load image: " + url, null);
                    }
                } catch (Exception e) {
                    eventSink.error("-1", "Error on load image: " + url, null);
                } finally {
                    // Releases the pooled buffer and drops the map entry on every path, including
                    // exceptions thrown while reading.
                    CloseableReference.closeSafely(image);
                    sources.remove(requestId);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                // A failed fetch removes its entry first, then reports error "-1" with the url.
                sources.remove(requestId);
                eventSink.error("-1", "Error on load image: " + url, null);
            }

            @Override
            public void onCancellation(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                super.onCancellation(dataSource);
                sources.remove(requestId);
                // Cancellation, for example from cancelImage closing the source, is reported to
                // Dart as an error with a distinct "Cancel" message.
                eventSink.error("-1", "Cancel on load image: " + url, null);
            }

            @Override
            public void onProgressUpdate(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                super.onProgressUpdate(dataSource);
            }

        }, UiThreadImmediateExecutorService.getInstance());
    }
}
