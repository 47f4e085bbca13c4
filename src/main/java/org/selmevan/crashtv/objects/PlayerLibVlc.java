/*
 * Plays live channel streams through libVLC onto the activity's surface, keeping a splash image
 * shown and audio muted until buffering completes. Each playUrl rebuilds LibVLC and MediaPlayer
 * with options chosen from the current channel's type and preferences, attaches the surface and
 * starts a new Media. A 100% buffering event restores the channel's saved audio track and, through
 * timers, unmutes and hides the splash. End-of-stream or an error stops playback and replays the
 * same URL five seconds later. setDecoder needs an earlier playUrl, because it reuses mLastUrl,
 * mMedia and the current LibVLC.
 */
package org.selmevan.crashtv.objects;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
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
import org.selmevan.crashtv.ActivityTv;
import org.selmevan.crashtv.R;
import org.selmevan.crashtv.interfaces.IPlayer;
import org.selmevan.crashtv.utils.Helpers;
import org.selmevan.crashtv.utils.Log;

public class PlayerLibVlc implements IPlayer, IVLCVout.Callback, MediaPlayer.EventListener {

    private final ActivityTv mActivityTv;
    /**
     * Holds the Handler of the latest scheduled retry; stopRestartHandler cancels through it.
     */
    private Handler handler;
    private LibVLC mLibvlc;
    private MediaPlayer mMediaPlayer = null;
    private Media mMedia;
    /**
     * URL of the last playUrl call, reused by retries, resume and setDecoder; empty means nothing
     * has played yet.
     */
    private String mLastUrl = "";
    private final SurfaceView mSurface;
    private final ImageView mSplash;
    private IVLCVout mVout;
    private final SurfaceHolder mSurfaceHolder;
    private final SharedPreferences mPreferences;
    /**
     * Set at the first full buffering after each play so onBuffered runs once; reset by playUrl
     * and setDecoder.
     */
    private boolean mIsBuffered = false;
    private Timer mSplashTimer;
    private Timer mBufferedTimer;

    public PlayerLibVlc(ActivityTv activityTv) {
        mActivityTv = activityTv;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivityTv);
        mSurface = (SurfaceView) mActivityTv.findViewById(R.id.activity_tv_videosurface);
        mSplash = (ImageView) mActivityTv.findViewById(R.id.activity_tv_splash);
        mSurfaceHolder = mSurface.getHolder();
    }

    /**
     * Sizes the libVLC output window to the surface's current pixel size.
     */
    public void onSurfacesCreated(IVLCVout vlcVout) {
        vlcVout.setWindowSize(mSurface.getWidth(), mSurface.getHeight());
    }

    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    /**
     * Releases any previous player pair, then builds a fresh one with options from the channel
     * type and preferences. The new player starts at volume zero and stays muted until
     * setBuffered(true) unmutes it. It also sets mVout, which playUrl needs before it attaches
     * views.
     */
    private void createVlc() {

        if (mLibvlc != null && mMediaPlayer != null) {
            mMediaPlayer.setVolume(0);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mLibvlc.release();
        }

        final ArrayList<String> options = new ArrayList<>();
        options.add("--http-reconnect");
        options.add("--audio-language=RU");
        // TYPE_AUTO matches no case, so no caching or deinterlace options are added and libVLC
        // keeps its defaults.
        switch (mActivityTv.getCurrentChannel().getType()) {
            case Channel.TYPE_SD:
                // Preference values go in verbatim; with nothing saved this gives
                // --network-caching=500 and --live-caching=500.
                options.add("--network-caching=" + mPreferences.getString("buffersizesd", "500"));
                options.add("--live-caching=" + mPreferences.getString("buffersizesd", "500"));
                // Deinterlacing is added only when the saved mode is not off, and the mode string
                // is passed straight to --deinterlace-mode.
                if (!mPreferences.getString("deinterlacesdmode", "off").equals("off")) {
                    options.add("--video-filter=deinterlace");
                    options.add("--deinterlace=1");
                    options.add("--deinterlace-mode=" + mPreferences.getString("deinterlacesdmode", "off"));
                }
                break;
            case Channel.TYPE_HD:
                options.add("--network-caching=" + mPreferences.getString("buffersizehd", "500"));
                options.add("--live-caching=" + mPreferences.getString("buffersizehd", "500"));
                if (!mPreferences.getString("deinterlacehdmode", "off").equals("off")) {
                    options.add("--video-filter=deinterlace");
                    options.add("--deinterlace=1");
                    options.add("--deinterlace-mode=" + mPreferences.getString("deinterlacehdmode", "off"));
                }
                break;
        }
        if (mPreferences.getBoolean("debugmode", false)) {
            options.add("-vvvv");
        }
        // A construction failure is logged with its stack trace and not rethrown.
        try {
            mLibvlc = new LibVLC(mActivityTv, options);
            mSurfaceHolder.setKeepScreenOn(true);
            mMediaPlayer = new MediaPlayer(mLibvlc);
            mMediaPlayer.setVolume(0);
            mMediaPlayer.setEventListener(this);
            mVout = mMediaPlayer.getVLCVout();
        } catch (Exception e) {
            String TAG = "ModuleTv/LibVlc";
            Log.err(TAG, Helpers.getStackTraceString(e), mActivityTv);
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                // The mIsBuffered guard makes onBuffered run only on the first 100% event after
                // each play or decoder change.
                if (!mIsBuffered && event.getBuffering() == 100.0) {
                    onBuffered();
                }
                break;
            case MediaPlayer.Event.EndReached:
                // Stops playback, tells the user, logs, and replays mLastUrl after 5000 ms; a new
                // playUrl cancels this replay through stopRestartHandler.
                stop();
                mActivityTv.makeToast(mActivityTv.getString(R.string.decoder_problem) + ": End Reached");
                Log.err("LibVlc", " EndReached. Recovering channel: " + mLastUrl, mActivityTv);
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        playUrl(mLastUrl);
                    }
                }, 5000);
                break;
            case MediaPlayer.Event.EncounteredError:
                stop();
                mActivityTv.makeToast(mActivityTv.getString(R.string.decoder_problem) + ": Encountered Error");
                Log.err("LibVlc", "EncounteredError. Recovering channel: " + mLastUrl, mActivityTv);
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        playUrl(mLastUrl);
                    }
                }, 5000);
                break;
        }
    }

    /**
     * Restores the track saved under atrack-<channelId>. With nothing saved the default is 0, and
     * getAudioTracks never lists ids below 1, so no switch happens and libVLC's choice stays. The
     * loop also finds nothing while the media is unparsed.
     */
    private void onBuffered() {
        setBuffered(true);
        for (AudioTrack track : this.getAudioTracks()) {
            if (track.getId() == mPreferences.getInt("atrack-" + mActivityTv.getCurrentChannel().getId(), 0)) {
                mMediaPlayer.setAudioTrack(track.getId());
                break;
            }
        }

    }

    @Override
    public void playUrl(String url) {
        stopRestartHandler();

        //create new instance every play cmd
        createVlc();

        setSplashVisible(true);

        mVout.detachViews();
        mVout.setVideoView(mSurface);
        mVout.addCallback(this);
        mVout.attachViews();

        mLastUrl = url;
        setBuffered(false);

        if (isPlaying()) {
            mMediaPlayer.stop();
        }
        // The previous Media is released before a new one is built; its listener reports parse
        // completion to onMediaParsed.
        if (mMedia != null)
            mMedia.release();
        mMedia = new Media(mLibvlc, AndroidUtil.LocationToUri(url));
        mMedia.setEventListener(new MediaEventListener(this));
        mMediaPlayer.setAspectRatio(mPreferences.getString("aspectratio", "16:9"));
        mMediaPlayer.setMedia(mMedia);
        mMediaPlayer.play();
    }

    /**
     * Stops rather than pauses, so resume() restarts the stream from mLastUrl.
     */
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.stop();
    }

    @Override
    public void resume() {
        if (mLibvlc != null && mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        if (!mLastUrl.isEmpty()) {
            this.playUrl(mLastUrl);
        }
    }

    @Override
    public void stop() {
        if (mLibvlc != null && mMediaPlayer != null)
            mMediaPlayer.stop();
    }

    @Override
    public ArrayList<AudioTrack> getAudioTracks() {

        final ArrayList<AudioTrack> mTracks = new ArrayList<AudioTrack>();

        if (mMedia != null && mMedia.isParsed()) {
            if (mMediaPlayer.getAudioTracksCount() > 0) {
                for (MediaPlayer.TrackDescription mTrackDescription : mMediaPlayer.getAudioTracks()) {
                    if (mTrackDescription.id > 0) {
                        mTracks.add(new AudioTrack(mTrackDescription.id, mTrackDescription.name));
                    }
                }
            } else if (mMediaPlayer.getAudioTracksCount() == 0) {
                final AudioTrack mTrack = new AudioTrack(-1, mActivityTv.getResources().getString(R.string.no_audio));
                mTracks.add(mTrack);
            }
        }

        return mTracks;
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void setAudioTrack(int id) {

        if (mMedia != null && mMedia.isParsed() && id >= 0) {
            mMediaPlayer.setAudioTrack(id);

            //update id in preferences
            SharedPreferences.Editor ed = mPreferences.edit();
            ed.putInt("atrack-" + mActivityTv.getCurrentChannel().getId(), id);
            ed.commit();
        }
    }

    public void stopRestartHandler() {
        // Removes every pending callback on that handler, not only the replay.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void setDecoder(int dec) {
        setBuffered(false);
        mMedia.release();
        mMedia = new Media(mLibvlc, AndroidUtil.LocationToUri(mLastUrl));
        switch (dec) {
            case 1:
                mMedia.setHWDecoderEnabled(true, true);
                break;
            case 2:
                mMedia.setHWDecoderEnabled(false, true);
                break;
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
    public String getPlayerType() {
        return "libvlc";
    }

    @Override
    public boolean isPlaying() {
        return (mLibvlc != null && mMediaPlayer.isPlaying());
    }

    /**
     * Forwards a parse-finished event to the owning player's onMediaParsed and ignores every other
     * media event.
     */
    class MediaEventListener implements Media.EventListener {

        public MediaEventListener(IPlayer player) {
            mPlayer = player;
        }

        @Override
        public void onEvent(Media.Event event) {
            switch (event.type) {
                case Media.Event.ParsedChanged:
                    if (event.getParsedStatus() == Media.ParsedStatus.Done) {
                        mPlayer.onMediaParsed();
                    }
                    break;
            }
        }

        private final IPlayer mPlayer;
    }

    /**
     * INVISIBLE keeps the splash's layout space. Views must change on the UI thread, which is why
     * hideSplash posts through runOnUiThread.
     */
    private void setSplashVisible(boolean visible) {
        if (visible) {
            mSplash.setVisibility(View.VISIBLE);
        } else {
            mSplash.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the splash 1500 ms later and cancels any earlier pending hide. With setBuffered's 500
     * ms delay, the splash goes about two seconds after buffering completes.
     */
    private void hideSplash() {
        class HideSplashWaiter extends TimerTask {
            HideSplashWaiter(PlayerLibVlc libVlc) {
                mLibVlc = libVlc;
            }

            private PlayerLibVlc mLibVlc;

            public void run() {
                mActivityTv.runOnUiThread(new Runnable() {
                    public void run() {
                        mLibVlc.setSplashVisible(false);
                    }
                });
            }
        }
        HideSplashWaiter hideSplashWaiter = new HideSplashWaiter(this);

        if (mSplashTimer != null) {
            mSplashTimer.cancel();
        }
        mSplashTimer = new Timer();
        mSplashTimer.schedule(hideSplashWaiter, 1500);
    }

    /**
     * True schedules the splash hide and volume 100 after 500 ms; false shows the splash and mutes
     * at once.
     */
    private void setBuffered(boolean buffered) {
        mIsBuffered = buffered;
        // Drops an unmute still pending for the media played before.
        if (mBufferedTimer != null)
            mBufferedTimer.cancel();

        if (buffered) {
            mBufferedTimer = new Timer();
            mBufferedTimer.schedule(new TimerTask() {
                            public void run() {
                                if (mSplash.getVisibility() == View.VISIBLE) {
                                    hideSplash();
                                }
                                mMediaPlayer.setVolume(100);
                            }
                        }
                    , 500);
        } else {
            setSplashVisible(true);
            mMediaPlayer.setVolume(0);
        }
    }
}
