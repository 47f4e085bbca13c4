/*
 * Plays a stream URL through Android's MediaPlayer on the activity's video surface, showing a
 * splash image while each stream loads. playUrl builds a fresh MediaPlayer for every URL,
 * registers this object for its callbacks and prepares it asynchronously. onPrepared then selects
 * the audio track stored for the current channel, starts playback and hides the splash. onError
 * resets the player and schedules a replay of the last URL five seconds later through a Handler
 * kept in a field, which playUrl cancels first via stopRestartHandler.
 */
package org.selmevan.crashtv.objects;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;

import org.selmevan.crashtv.ActivityTv;
import org.selmevan.crashtv.R;
import org.selmevan.crashtv.interfaces.IPlayer;
import org.selmevan.crashtv.utils.Log;

/**
 * Native player
 *
 */
public class PlayerNative implements IPlayer, SurfaceHolder.Callback,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	/**
	 * Set true only in onPrepared and cleared at the start of every playUrl, so getAudioTracks
	 * returns an empty list until the current stream is prepared.
	 */
	private boolean mIsMediaParsed = false;
	private final SharedPreferences mPreferences;
	private final ActivityTv mActivityTv;
	/**
	 * Stays empty until the first playUrl; resume skips replaying while it is empty, and the retry
	 * posted by onError replays this value.
	 */
	private String mLastUrl = "";
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	private boolean isSurfaceCreated = false;
	private ImageView mSplash;

	/**
	 * The activity's layout must already hold the video surface and splash views, because
	 * createSurface looks them up and registers the surface callback right away.
	 */
	public PlayerNative(ActivityTv activityTv) {
		this.mActivityTv = activityTv;
		this.mPreferences = PreferenceManager
				.getDefaultSharedPreferences(mActivityTv);
		createSurface();
	}

	private void createSurface() {
		SurfaceView mSurfaceView = (SurfaceView) mActivityTv
				.findViewById(R.id.activity_tv_videosurface);
		mSplash = (ImageView) mActivityTv.findViewById(R.id.activity_tv_splash);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * Also called directly from playUrl when setDataSource fails. Returning true tells MediaPlayer
	 * the error is handled, so onCompletion is not called afterwards.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mp.reset();
		Log.out("MediaPlayer", "WHAT: " + what + " EXTRA: " + extra);
		mActivityTv.makeToast(mActivityTv.getString(R.string.decoder_problem));
		Log.err("Native", " Error. Recovering channel: " + mLastUrl
				+ " Extra:" + extra + " What:" + what, mActivityTv);
		// The Handler binds to the calling thread's looper; only the newest one is kept, and
		// stopRestartHandler can cancel only retries posted through it.
		handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				playUrl(mLastUrl);
			}
		}, 5000);
		return true;
	}

	private Handler handler;

	@Override
	public void playUrl(String url) {
		// Cancels any pending five-second retry so it cannot restart an older URL over the stream
		// started here.
		stopRestartHandler();
		mIsMediaParsed = false;
		mLastUrl = url;
		setSplashVisible(true);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		// Only attaches when the surface already exists; otherwise surfaceCreated attaches it
		// later through setDisplay.
		if (mSurfaceHolder.getSurface().isValid()) {
			mMediaPlayer.setSurface(mSurfaceHolder.getSurface());
		}
		try {
			mMediaPlayer.setDataSource(url);
		} catch (IOException e) {
			e.printStackTrace();
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}
		// Returns at once; onPrepared or onError follows on the player's callback.
		mMediaPlayer.prepareAsync();
	}

	@Override
	public void pause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	@Override
	public void resume() {
		stop();
		if (!mLastUrl.isEmpty()) {
			playUrl(mLastUrl);
		}
	}

	@Override
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Audio tracks are numbered 0, 1, 2 in order, skipping other track types: tracks [video,
	 * audio, audio] give "Track 0" and "Track 1". With no tracks at all, one entry with id -1 and
	 * the no_audio text is returned.
	 */
	public ArrayList<AudioTrack> getAudioTracks() {
		ArrayList<AudioTrack> mTracks = new ArrayList<AudioTrack>();
		if (mMediaPlayer != null && mIsMediaParsed) {
			if (mMediaPlayer.getTrackInfo().length > 0) {
				int i = 0;
				for (MediaPlayer.TrackInfo track : mMediaPlayer.getTrackInfo()) {
					if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
						mTracks.add(new AudioTrack(i, "Track " + i));
						i++;
					}
				}
			} else if (mMediaPlayer.getTrackInfo().length == 0) {
				AudioTrack mTrack = new AudioTrack(-1, mActivityTv
						.getResources().getString(R.string.no_audio));
				mTracks.add(mTrack);
			}
		}
		return mTracks;
	}

	@SuppressLint("ApplySharedPref")
	public void setAudioTrack(int id) {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				SharedPreferences.Editor ed = mPreferences.edit();
				ed.putInt("atrack-" + mActivityTv.getCurrentChannel().getId(), id);
				ed.commit();
				playUrl(mLastUrl);
			}
		}
	}

	@Override
	public void setDecoder(int dec) {
		// do nothing
	}

	@Override
	public void onMediaParsed() {
		// do nothing
	}

	@Override
	public boolean isMediaParsed() {
		return mIsMediaParsed;
	}

	@Override
	public boolean isPlaying() {
		return (mMediaPlayer != null && mMediaPlayer.isPlaying());
	}

	@Override
	public void stopRestartHandler() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public String getPlayerType() {
		return "native";
	}

	private void setSplashVisible(boolean visible) {
		if (visible) {
			mSplash.setVisibility(View.VISIBLE);
		} else {
			mSplash.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mIsMediaParsed = true;
		onMediaParsed();
		// The stored id counts audio tracks only, as getAudioTracks gives them.
		int mAudioTrack = mPreferences.getInt("atrack-" + mActivityTv.getCurrentChannel().getId(), -1);
		MediaPlayer.TrackInfo[] mTrackInfo = mp.getTrackInfo();
		// audio++ runs only for audio tracks because && short-circuits. With stored id 1 and
		// tracks [video, audio, audio], index 1 compares audio 0 and index 2 matches audio 1, so
		// track 2 is selected. The default -1 never matches and keeps the player's own choice.
		for (int i = 0, audio = 0; i < mTrackInfo.length; i++) {
			if (mTrackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && audio++ == mAudioTrack) {
				mp.selectTrack(i);
				break;
			}
		}
		mp.start();
		setSplashVisible(false);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Attaches at most once per surface lifetime; surfaceDestroyed clears the flag.
		if (mMediaPlayer != null && !isSurfaceCreated) {
			mMediaPlayer.setDisplay(holder);
			isSurfaceCreated = true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// do nothing;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player is released with the surface, so the next playUrl builds a new one.
		isSurfaceCreated = false;
		stop();
	}
}
