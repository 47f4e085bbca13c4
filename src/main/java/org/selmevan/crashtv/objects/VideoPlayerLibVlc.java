/*
 * Plays a URL through LibVLC on the video activity's surface, keeping a splash image shown and the
 * volume muted until the stream has fully buffered. Each playUrl rebuilds the LibVLC instance and
 * player from the current preferences in createVlc, reattaches the video output to the surface and
 * plays a new Media. Player events drive the rest. The first buffering event at 100 calls
 * setBuffered(true), which after 500 ms unmutes and schedules the splash to hide 1.5 s later on
 * the UI thread. End of stream or an error stops playback and notifies the activity. Position is
 * exposed as a 0 to 100 percentage for progress and seeking.
 */
package org.selmevan.crashtv.objects;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.AndroidUtil;
import org.selmevan.crashtv.ActivityVideo;
import org.selmevan.crashtv.R;
import org.selmevan.crashtv.interfaces.IVideoPlayer;
import org.selmevan.crashtv.utils.Helpers;
import org.selmevan.crashtv.utils.Log;

@SuppressWarnings("CanBeFinal")
public class VideoPlayerLibVlc implements
        IVideoPlayer, IVLCVout.Callback, MediaPlayer.EventListener {
    private final SharedPreferences mPreferences;
    private final ActivityVideo mActivityVideo;
    private final ImageView mSplash;
    private final SurfaceView mSurface;
    private final SurfaceHolder mSurfaceHolder;
    private LibVLC mLibvlc;
    private MediaPlayer mMediaPlayer = null;
    private Media mMedia;
    private Timer mSplashTimer;
    private String mLastUrl = "";
    private IVLCVout mVout;
    /**
     * Once true, later Buffering events are ignored, so unmuting and hiding the splash happen once
     * per stream start; playUrl and setDecoder clear it.
     */
    private boolean mIsBuffered = false;

    public VideoPlayerLibVlc(ActivityVideo activityVideo) {
        mActivityVideo = activityVideo;
        mPreferences = PreferenceManager
                .getDefaultSharedPreferences(mActivityVideo);
        mSurface = (SurfaceView) mActivityVideo.findViewById(R.id.activity_video_videosurface);
        mSplash = (ImageView) mActivityVideo.findViewById(R.id.activity_video_splash);
        mSurfaceHolder = mSurface.getHolder();
    }

    @Override
    public void playUrl(String url) {
        Log.out("PLAY", url);
        // A new LibVLC is built on every call, so changed preferences such as caching and
        // deinterlacing take effect on the next stream.
        createVlc();
        setSplashVisible(true);

        // The output is detached and attached again so it draws to the surface; addCallback makes
        // onSurfacesCreated size the window to the surface.
        mVout.detachViews();
        mVout.setVideoView(mSurface);
        mVout.addCallback(this);
        mVout.attachViews();

        mLastUrl = url;
        // Mutes and shows the splash before playing, so the new stream starts silent and hidden.
        setBuffered(false);
        if (isPlaying()) {
            mMediaPlayer.stop();
        }
        // The previous Media is released before it is replaced.
        if (mMedia != null) {
            mMedia.release();
        }
        mMedia = new Media(mLibvlc, AndroidUtil.LocationToUri(url));
        // The listener forwards parse completion to onMediaParsed.
        mMedia.setEventListener(new MediaEventListener(this));
        mMediaPlayer.setMedia(mMedia);
        mMediaPlayer.play();
    }

    private void createVlc() {
        // Mutes and stops the old player, then releases the player before the LibVLC instance it
        // was created from.
        if (mLibvlc != null && mMediaPlayer != null) {
            mMediaPlayer.setVolume(0);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mLibvlc.release();
        }
        // Preference strings are inserted verbatim. With the defaults this gives
        // --ipv4-timeout=50000, and both --network-caching=500 and --live-caching=500, which come
        // from the same buffersizehd value.
        ArrayList<String> options = new ArrayList<>();
        options.add("--ipv4-timeout="
                + mPreferences.getString("tcptimeout", "50000"));
        options.add("--http-reconnect");
        options.add("--audio-language=RU");
        options.add("--network-caching="
                + mPreferences.getString("buffersizehd", "500"));
        options.add("--live-caching="
                + mPreferences.getString("buffersizehd", "500"));
        // Deinterlacing options are added only when the mode preference is not "off", and that
        // mode string becomes the --deinterlace-mode value.
        if (!mPreferences.getString("deinterlacehdmode", "off")
                .equals("off")) {
            options.add("--video-filter=deinterlace");
            options.add("--deinterlace=1");
            options.add("--deinterlace-mode="
                    + mPreferences.getString("deinterlacehdmode", "off"));
        }
        if (mPreferences.getBoolean("debugmode", false)) {
            options.add("-vvvv");
        }
        try {
            mLibvlc = new LibVLC(mActivityVideo, options);
            mSurfaceHolder.setKeepScreenOn(true);
            mMediaPlayer = new MediaPlayer(mLibvlc);
            mMediaPlayer.setVolume(0);
            mMediaPlayer.setEventListener(this);
            mVout = mMediaPlayer.getVLCVout();
        } catch (Exception e) {
            String TAG = "ModuleTv/LibVlc";
            Log.err(TAG, Helpers.getStackTraceString(e), mActivityVideo);
        }
    }

    private void setSplashVisible(boolean visible) {
        if (visible) {
            mSplash.setVisibility(View.VISIBLE);
        } else {
            mSplash.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * true starts a one-shot Timer whose task runs on the timer thread; false shows the splash and
     * mutes at once. For example, full buffering at t=0 unmutes at 500 ms and hides the splash at
     * about 2000 ms.
     */
    private void setBuffered(boolean buffered) {
        mIsBuffered = buffered;
        if (buffered) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // The hide is scheduled only if the splash is still showing when the timer
                    // fires.
                    if (mSplash.getVisibility() == View.VISIBLE) {
                        hideSplash();
                    }
                    mMediaPlayer.setVolume(100);
                }
            }, 500);
        } else {
            setSplashVisible(true);
            mMediaPlayer.setVolume(0);

        }
    }

    /**
     * Cancels any earlier splash timer, so only the latest hide runs. The view change is posted
     * with runOnUiThread because TimerTask runs on a background thread.
     */
    private void hideSplash() {
        class HideSplashWaiter extends TimerTask {
            private VideoPlayerLibVlc mLibVlc;

            HideSplashWaiter(VideoPlayerLibVlc libVlc) {
                mLibVlc = libVlc;
            }

            @Override
            public void run() {
                mActivityVideo.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLibVlc.setSplashVisible(false);
                    }
                });
            }
        }
        TimerTask hideSplashWaiter = new HideSplashWaiter(this);
        if (mSplashTimer != null) {
            mSplashTimer.cancel();
        }
        mSplashTimer = new Timer();
        mSplashTimer.schedule(hideSplashWaiter, 1500);
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void resume() {
        if (mLibvlc != null && mMediaPlayer != null) {
            mMediaPlayer.play();
        }
    }

    /**
     * Stops but keeps the player and LibVLC, so resume can play the same media again.
     */
    @Override
    public void stop() {
        if (mLibvlc != null && mMediaPlayer != null) {
                mMediaPlayer.stop();
        }
    }

    /**
     * Returns LibVLC's own track ids, which setAudioTrack accepts directly. If the media is parsed
     * but has no audio tracks, one entry with id -1 and the no_audio text is returned.
     */
    @Override
    public ArrayList<AudioTrack> getAudioTracks() {
        ArrayList<AudioTrack> mTracks = new ArrayList<AudioTrack>();
        if (mMedia != null && mMedia.isParsed()) {
            if (mMediaPlayer.getAudioTracksCount() > 0) {
                for (MediaPlayer.TrackDescription mTrackDescription : mMediaPlayer
                        .getAudioTracks()) {
                    AudioTrack mTrack = new AudioTrack(
                            mTrackDescription.id,
                            mTrackDescription.name);
                    mTracks.add(mTrack);
                }
            } else if (mMediaPlayer.getAudioTracksCount() == 0) {
                AudioTrack mTrack = new AudioTrack(-1, mActivityVideo
                        .getResources().getString(R.string.no_audio));
                mTracks.add(mTrack);
            }
        }
        return mTracks;
    }

    @Override
    public void setAudioTrack(int id) {
        if (mMedia != null && mMedia.isParsed()) {
            // Negative ids, such as the -1 no_audio entry, are ignored.
            if (id >= 0) {
                mMediaPlayer.setAudioTrack(id);
            }
        }
    }

    /**
     * Needs an earlier playUrl to have created mMedia and mLibvlc. Rebuilds the Media for the last
     * URL on the existing LibVLC, muted with the splash shown until it buffers again. dec 1
     * enables hardware decoding and dec 2 disables it, both forced; any other value keeps the
     * Media's default.
     */
    @Override
    public void setDecoder(int dec) {
        setBuffered(false);
        mMedia.release();
        mMedia = new Media(mLibvlc, AndroidUtil.LocationToUri(mLastUrl));
        switch (dec) {
            case 1: {
                mMedia.setHWDecoderEnabled(true, true);
                break;
            }
            case 2: {
                mMedia.setHWDecoderEnabled(false, true);
                break;
            }
        }
        mMediaPlayer.setMedia(mMedia);
        mMediaPlayer.play();
    }

    @Override
    public void onMediaParsed() {

    }

    @Override
    public boolean isMediaParsed() {
        return (mMedia != null && mMedia.isParsed());
    }

    @Override
    public boolean isPlaying() {
        return (mLibvlc != null && mMediaPlayer.isPlaying());
    }

    @Override
    public String getPlayerType() {
        return "libvlc";
    }

    @Override
    public int getProgress() {
        if (mLibvlc != null && mMediaPlayer != null) {
            // getPosition is a 0 to 1 fraction, so 0.256 gives round(25.6) = 26.
            return Math.round(mMediaPlayer.getPosition() * 100);
        } else {
            return 0;
        }
    }

    @Override
    public void seekTo(int pos) {
        if (mLibvlc != null && mMediaPlayer != null) {
            // The inverse of getProgress: pos 50 seeks to position 0.5.
            mMediaPlayer.setPosition((float) pos / 100);
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        vlcVout.setWindowSize(mSurface.getWidth(), mSurface.getHeight());
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
        // do nothing
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Buffering: {
                if (!mIsBuffered) {
                    // Only a reading of exactly 100 counts; partial percentages are ignored.
                    if (event.getBuffering() == 100) {
                        onBuffered();
                    }
                }
                break;
            }
            // End of stream and errors are handled the same way: playback stops and the activity
            // is told, with no retry here.
            case MediaPlayer.Event.EndReached: {
                stop();
                mActivityVideo.playbackEnd();
                break;
            }
            case MediaPlayer.Event.EncounteredError: {
                stop();
                mActivityVideo.playbackEnd();
                break;
            }
        }
    }

    private void onBuffered() {
        setBuffered(true);
    }


    /**
     * Forwards only the Done parse status, through the IVideoPlayer interface.
     */
    class MediaEventListener implements Media.EventListener {
        private final IVideoPlayer mPlayer;

        public MediaEventListener(IVideoPlayer player) {
            mPlayer = player;
        }

        @Override
        public void onEvent(Media.Event event) {
            switch (event.type) {
                case Media.Event.ParsedChanged: {
                    if (event.getParsedStatus() == Media.ParsedStatus.Done) {
                        mPlayer.onMediaParsed();
                    }
                    break;
                }
            }
        }
    }

}
