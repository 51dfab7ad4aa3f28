/*
 * Bridges a Flutter platform view to a native LiveCardView: Flutter sends play, pause and destroy
 * over method channels, and the card reports stream state back to this class through a listener.
 * The streaming flag is the state the two paths share: the stream callbacks set it, and play reads
 * it to choose between unmuting a running stream and starting a new fetch.
 */
package com.jalnelix.flutter.buyer_assemble.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * 数据流: flutter => LiveCardPlatformView => LiveCardView
 */
public class LiveCardPlatformView implements PlatformView, MethodChannel.MethodCallHandler {

    /**
     * Used for the toasts shown by the stream callbacks.
     */
    private Context context;
    private LiveCardView liveCardView;
    private MethodChannel channel;

    private String liveId;
    /**
     * Stays false until LiveCardView reports a stream start, so the first play with a liveId goes
     * through startStream.
     */
    private boolean streaming = false;
    /**
     * The three timestamps are milliseconds from System.currentTimeMillis; pause resets all of
     * them to 0.
     */
    private long lastPlayTime;
    private long requestTime;
    private long streamStartTime;

    /**
     * A missing liveId stays null, so play skips the fetch; any other value is read as its text.
     */
    public LiveCardPlatformView(Context context, int id, Map<String, Object> params, BinaryMessenger messenger) {
        this.context = context;
        // The shared channel name reaches the most recently created view; each view also answers
        // on the name followed by "_" and its view id, so every card on a shared messenger stays
        // reachable.
        this.channel = new MethodChannel(messenger, "buyer_assemble/wdb_live_platform_view_channel");
        this.channel.setMethodCallHandler(this);
        new MethodChannel(messenger, "buyer_assemble/wdb_live_platform_view_channel_" + id).setMethodCallHandler(this);
        this.liveId = params.get("liveId") == null ? null : String.valueOf(params.get("liveId"));
        this.liveCardView = new LiveCardView(context);

        Toast.makeText(context, "NativeLiveWrapView", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        Toast.makeText(flutterView.getContext(), "onFlutterViewAttached", Toast.LENGTH_LONG).show();
    }

    @Override
    public View getView() {
        Toast.makeText(liveCardView.getContext(), "getView", Toast.LENGTH_LONG).show();
        return liveCardView;
    }

    @Override
    public void dispose() {
        // Only stops playback; the channel handler stays set. After destroy there is no view left.
        if (this.liveCardView != null) {
            this.liveCardView.stopPlay();
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each handled method replies success with null, even when the view is gone or liveId is
        // empty and nothing happened.
        switch (call.method) {
            case "play": // 播放
                lastPlayTime = System.currentTimeMillis();
                if (this.liveCardView != null && !TextUtils.isEmpty(liveId)) {
                    // A stream already running is only unmuted, not restarted; otherwise a fresh
                    // live-info fetch starts unmuted.
                    if(streaming) {
                        this.liveCardView.setMute(false);
                    } else {
                        startStream(false);
                    }
                }
                result.success(null);
                break;
            case "pause": // 暂停
                if (this.liveCardView != null) {
                    this.liveCardView.stopPlay();
                }
                // Clearing streaming makes the next play fetch and start again rather than just
                // unmute.
                streaming = false;
                requestTime = 0;
                streamStartTime = 0;
                lastPlayTime = 0;
                result.success(null);
                break;
            case "destroy": // 销毁
                if (this.liveCardView != null) {
                    this.liveCardView.stopPlay();
                }
                // Once null, later play, pause and dispose calls skip the view because of their
                // null checks.
                this.liveCardView = null;
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 启动播放直播
     */
    private void startStream(boolean mute) {
        requestTime = System.currentTimeMillis();
        // Each call hands over a new listener, which replaces the one LiveCardView held before.
        liveCardView.play(liveId, mute, new LiveCardView.LiveCardViewListener() {
            @Override
            public void onStreamStart() {
                Toast.makeText(context, "推流开始", Toast.LENGTH_SHORT).show();
                // From here on, play only unmutes instead of refetching.
                streaming = true;
                streamStartTime = System.currentTimeMillis();
            }

            @Override
            public void onStreamPause() {
                Toast.makeText(context, "推流暂停", Toast.LENGTH_SHORT).show();
                // Pause, finish and net error all clear the flag so the next play starts over.
                streaming = false;
            }

            @Override
            public void onStreamFinish() {
                streaming = false;
            }

            @Override
            public void onNetError() {
                streaming = false;
            }
        });
    }

}
