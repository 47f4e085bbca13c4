// Plain stand-in for LibVLC (whose native engine cannot run on the JVM), written for this app's calls.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Holds the options the app passes in; there is no engine behind it. */
public class LibVLC {
    private final List<String> options;

    /** Keeps a copy of the command-line style options, e.g. "--network-caching=500". */
    public LibVLC(Context context, ArrayList<String> options) {
        this.options = options == null ? List.of() : List.copyOf(options);
    }

    /** The options given at construction, unmodifiable. */
    public List<String> getOptions() {
        return options;
    }

    public void release() {
    }
}
