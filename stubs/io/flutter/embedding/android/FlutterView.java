// Stand-in for the Flutter embedding's FlutterView: a plain FrameLayout; nothing is rendered.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public enum RenderMode { surface, texture }

    public FlutterView(Context context, RenderMode renderMode) {
        super(context);
    }
}
