// Stand-in for the Flutter embedding's FlutterShellArgs: an ordered set of engine command-line switches.
package io.flutter.embedding.engine;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FlutterShellArgs {
    private static final String[] BOOLEAN_FLAGS = {
            "trace-startup", "start-paused", "enable-software-rendering", "skia-deterministic-rendering",
            "trace-skia", "trace-systrace", "use-test-fonts", "verbose-logging"};

    private final Set<String> args;

    public FlutterShellArgs(String[] args) {
        this(Arrays.asList(args));
    }

    public FlutterShellArgs(List<String> args) {
        this.args = new LinkedHashSet<>(args);
    }

    /** Boolean extras named like a flag (e.g. "trace-startup") give "--flag"; a "dart-flags" extra gives "--dart-flags=...". */
    public static FlutterShellArgs fromIntent(Intent intent) {
        List<String> args = new ArrayList<>();
        for (String flag : BOOLEAN_FLAGS) {
            if (intent.getBooleanExtra(flag, false)) {
                args.add("--" + flag);
            }
        }
        String dartFlags = intent.getStringExtra("dart-flags");
        if (dartFlags != null) {
            args.add("--dart-flags=" + dartFlags);
        }
        return new FlutterShellArgs(args);
    }

    public void add(String arg) {
        args.add(arg);
    }

    public void remove(String arg) {
        args.remove(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
