// Stand-in for the Flutter embedding's PlatformView: in-process, no engine.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();

    default void onFlutterViewAttached(View flutterView) {
    }
}
