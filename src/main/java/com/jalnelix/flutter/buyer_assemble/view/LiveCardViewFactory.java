/*
 * Creates one LiveCardPlatformView for each platform view Flutter requests, decoding creation
 * arguments with StandardMessageCodec and giving every view the messenger passed in here so it can
 * open its own channels.
 */
package com.jalnelix.flutter.buyer_assemble.view;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class LiveCardViewFactory extends PlatformViewFactory {
    private BinaryMessenger messenger;

    public LiveCardViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // The arguments are read as a string-keyed map, from which the view takes liveId.
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) args;
        return new LiveCardPlatformView(context, viewId, map, messenger);
    }
}
