// Stand-in for the Flutter embedding's PlatformViewRegistry: keeps view factories; tests create views as Dart would.
package io.flutter.plugin.platform;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Dart side (tests): dartCreateView decodes the creation args with the factory's codec, calls
 * create and keeps the view under its id.
 * The engine's registry is FlutterEngine.getPlatformViewRegistry().
 */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    /** False if the view type already has a factory. */
    public synchronized boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    public synchronized PlatformView dartCreateView(Context context, String viewTypeId, int viewId, ByteBuffer creationArgs) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        if (factory == null) {
            throw new IllegalStateException("No factory registered for view type " + viewTypeId);
        }
        if (views.containsKey(viewId)) {
            throw new IllegalStateException("Platform view id " + viewId + " is already in use");
        }
        Object args = creationArgs == null || factory.getCreateArgsCodec() == null
                ? null : factory.getCreateArgsCodec().decodeMessage(creationArgs);
        PlatformView view = factory.create(context, viewId, args);
        views.put(viewId, view);
        return view;
    }
}
