// Stand-in for the Flutter embedding's FlutterView: a plain FrameLayout that records its engine; nothing is rendered.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterView extends FrameLayout {
    public enum RenderMode { surface, texture, image }

    private FlutterEngine engine;

    public FlutterView(Context context) {
        this(context, RenderMode.surface);
    }

    public FlutterView(Context context, RenderMode renderMode) {
        super(context);
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        engine = flutterEngine;
    }

    public void detachFromFlutterEngine() {
        engine = null;
    }

    public FlutterEngine getAttachedFlutterEngine() {
        return engine;
    }
}
