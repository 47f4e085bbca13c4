// Plain stand-in for LibVLC (whose native engine cannot run on the JVM), written for this app's calls.
package org.videolan.libvlc.util;

import android.net.Uri;

/** Address helpers. */
public class AndroidUtil {
    /** Parses a location such as "http://host/stream?id=1"; it must have a scheme. */
    public static Uri LocationToUri(String location) {
        Uri uri = Uri.parse(location == null ? "" : location.trim());
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("location has no scheme: " + location);
        }
        return uri;
    }
}
