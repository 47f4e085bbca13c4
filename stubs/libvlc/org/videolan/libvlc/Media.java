// Plain stand-in for LibVLC (whose native engine cannot run on the JVM), written for this app's calls.
package org.videolan.libvlc;

import android.net.Uri;

/** A media address; the MediaPlayer marks it parsed once it has read the address. */
public class Media {
    private final Uri uri;
    private EventListener listener;
    private boolean parsed;
    private boolean hwDecoderEnabled = true;
    private boolean hwDecoderForced;
    private boolean released;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Kept only so a run or test can check it; nothing is decoded. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    public boolean isHWDecoderEnabled() {
        return hwDecoderEnabled;
    }

    public boolean isHWDecoderForced() {
        return hwDecoderForced;
    }

    public boolean isParsed() {
        return parsed;
    }

    /** Drops the app's hold on the media; a released media sends no more events. */
    public void release() {
        released = true;
        listener = null;
    }

    /** Called by the player on the main thread once the address was read. */
    void markParsed() {
        parsed = true;
        EventListener l = listener;
        if (l != null) {
            l.onEvent(new Event(Event.ParsedChanged, ParsedStatus.Done));
        }
    }

    /** Receives media events on the main thread. */
    public interface EventListener {
        void onEvent(Event event);
    }

    /** A media event; only ParsedChanged is ever sent. */
    public static class Event {
        public static final int ParsedChanged = 3;

        public final int type;
        private final int parsedStatus;

        protected Event(int type, int parsedStatus) {
            this.type = type;
            this.parsedStatus = parsedStatus;
        }

        public int getParsedStatus() {
            return parsedStatus;
        }
    }

    /** Parse results, numbered as in LibVLC. */
    public static class ParsedStatus {
        public static final int Done = 4;
    }
}
