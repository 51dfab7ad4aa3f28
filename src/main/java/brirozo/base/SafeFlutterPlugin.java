/*
 * Wraps the Flutter plugin attach and detach callbacks so that anything a subclass throws is
 * printed and swallowed instead of reaching the caller. The final methods forward to the onSafe
 * hooks that subclasses implement.
 */
package brirozo.base;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public abstract class SafeFlutterPlugin extends SafeMethodCallHandler implements FlutterPlugin {



    @Override
    final public void onAttachedToEngine(FlutterPluginBinding binding) {
        try {
            onSafeAttachedToEngine(binding);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    @Override
    final public void onDetachedFromEngine(FlutterPluginBinding binding) {
        try {
            onSafeDetachedFromEngine(binding);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public abstract void onSafeAttachedToEngine(FlutterPluginBinding binding);

    public abstract void onSafeDetachedFromEngine(FlutterPluginBinding binding);
}
