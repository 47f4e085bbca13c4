// Plain stand-in for LibVLC (whose native engine cannot run on the JVM), written for this app's calls.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a Media by reading its address over HTTP on a background thread. The body is text lines:
 * "audio=NAME" adds an audio track (ids 1, 2, ...), "length=MS" sets the length. Events arrive on
 * the main thread; a stopped, re-targeted or released player sends none.
 */
public class MediaPlayer {
    private static final long TICK_MS = 1000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private final Runnable tick = this::tick;
    private EventListener listener;
    private Media media;
    private Media loaded;
    private TrackDescription[] audioTracks = new TrackDescription[0];
    private int audioTrack = -1;
    private volatile int volume = 100;
    private String aspectRatio;
    private long lengthMs;
    private long playedMs;
    private long resumedAt;
    private float position;
    private boolean playing;
    private boolean released;
    private int generation;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /** Stops the current media, if any, and forgets its tracks and length. */
    public void setMedia(Media media) {
        stop();
        this.media = media;
        audioTracks = new TrackDescription[0];
        audioTrack = -1;
        lengthMs = 0;
        position = 0;
    }

    public Media getMedia() {
        return media;
    }

    /** Resumes a paused media, or reads the address and starts it. */
    public void play() {
        if (released || media == null || playing) {
            return;
        }
        int gen = ++generation;
        if (media == loaded) {
            start();
            main.post(() -> emitIf(gen, new Event(Event.Playing)));
            return;
        }
        Media target = media;
        Thread reader = new Thread(() -> {
            String body;
            try {
                body = read(target);
            } catch (Exception e) {
                body = null;
            }
            String result = body;
            main.post(() -> onRead(gen, target, result));
        }, "libvlc-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    /** Stops the position moving; play() carries on from there. */
    public void pause() {
        generation++;
        if (playing) {
            playedMs = currentMs();
            playing = false;
        }
        main.removeCallbacks(tick);
    }

    /** Stops playback and cancels any pending read; the next play() reads again. */
    public void stop() {
        generation++;
        playing = false;
        loaded = null;
        playedMs = 0;
        main.removeCallbacks(tick);
    }

    public void release() {
        stop();
        released = true;
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public int getVolume() {
        return volume;
    }

    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public int getAudioTracksCount() {
        return audioTracks.length;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks.clone();
    }

    /** Selects a known track id, or -1 for none; returns false for an unknown id. */
    public boolean setAudioTrack(int index) {
        boolean known = index == -1;
        for (TrackDescription t : audioTracks) {
            known |= t.id == index;
        }
        if (known) {
            audioTrack = index;
        }
        return known;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /** Elapsed time over length (0..1) when the media has a length, otherwise the value set. */
    public float getPosition() {
        return lengthMs > 0 ? Math.min(1f, (float) currentMs() / lengthMs) : position;
    }

    public void setPosition(float pos) {
        position = Math.max(0f, Math.min(1f, pos));
        playedMs = (long) (position * lengthMs);
        resumedAt = SystemClock.uptimeMillis();
        schedule();
    }

    private void onRead(int gen, Media target, String body) {
        if (gen != generation || released) {
            return;
        }
        if (body == null) {
            emitIf(gen, new Event(Event.EncounteredError));
            return;
        }
        List<TrackDescription> tracks = new ArrayList<>();
        long length = 0;
        for (String line : body.split("\\R")) {
            line = line.trim();
            if (line.startsWith("audio=")) {
                tracks.add(new TrackDescription(tracks.size() + 1, line.substring(6)));
            } else if (line.startsWith("length=")) {
                try {
                    length = Long.parseLong(line.substring(7).trim());
                } catch (NumberFormatException ignored) {
                    // not a length: ignored like any other line
                }
            }
        }
        loaded = target;
        audioTracks = tracks.toArray(new TrackDescription[0]);
        audioTrack = tracks.isEmpty() ? -1 : 1;
        lengthMs = Math.max(0, length);
        playedMs = 0;
        target.markParsed();
        if (gen != generation) {
            return;
        }
        start();
        emitIf(gen, new Event(Event.Buffering, 100f));
        emitIf(gen, new Event(Event.Playing));
    }

    private static String read(Media target) throws IOException {
        URLConnection c = new URL(target.getUri().toString()).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(10_000);
        try {
            if (c instanceof HttpURLConnection h && h.getResponseCode() >= 400) {
                throw new IOException("HTTP " + h.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            if (c instanceof HttpURLConnection h) {
                h.disconnect();
            }
        }
    }

    private void start() {
        playing = true;
        resumedAt = SystemClock.uptimeMillis();
        schedule();
    }

    private long currentMs() {
        return playedMs + (playing ? SystemClock.uptimeMillis() - resumedAt : 0);
    }

    private void schedule() {
        main.removeCallbacks(tick);
        if (playing && lengthMs > 0) {
            main.postDelayed(tick, Math.max(1, Math.min(TICK_MS, lengthMs - currentMs())));
        }
    }

    private void tick() {
        if (!playing || lengthMs <= 0) {
            return;
        }
        if (currentMs() < lengthMs) {
            schedule();
            return;
        }
        playing = false;
        loaded = null;
        playedMs = lengthMs;
        emitIf(generation, new Event(Event.EndReached));
    }

    private void emitIf(int gen, Event event) {
        EventListener l = listener;
        if (gen == generation && !released && l != null) {
            l.onEvent(event);
        }
    }

    /** Receives player events on the main thread. */
    public interface EventListener {
        void onEvent(Event event);
    }

    /** A player event; Buffering carries a percentage. */
    public static class Event {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;

        public final int type;
        private final float buffering;

        protected Event(int type) {
            this(type, 0f);
        }

        protected Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    /** An audio track read from the stream. */
    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Keeps the callbacks and tells them when views are attached or detached. */
    private static final class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView view;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        @Override
        public void attachViews() {
            if (!attached && view != null) {
                attached = true;
                List.copyOf(callbacks).forEach(c -> c.onSurfacesCreated(this));
            }
        }

        @Override
        public void detachViews() {
            if (attached) {
                attached = false;
                List.copyOf(callbacks).forEach(c -> c.onSurfacesDestroyed(this));
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        /** Nothing is drawn, so the size is not kept. */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
