// Stand-in for the Flutter embedding's FlutterShellArgs: an ordered set of engine command-line switches.
package io.flutter.embedding.engine;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class FlutterShellArgs {
    private final Set<String> args;

    public FlutterShellArgs(String[] args) {
        this.args = new LinkedHashSet<>(Arrays.asList(args));
    }

    public void add(String arg) {
        args.add(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
