/*
 * Plays one video full screen from the server and overlays a remote-control style controls dialog.
 * onCreate reads the "playvideo" id and "title" extras and the saved username and password, builds
 * the stream url and hands it to an IVideoPlayer while holding a Wi-Fi lock. D-pad keys or a tap
 * on the surface open the controls dialog, whose click and seek-bar listeners are given this
 * activity and the controls' views. Every key press restarts a 20 second timer that closes the
 * controls. Lifecycle callbacks stop the player and release the lock on pause, then restart
 * playback on resume.
 */
package org.selmevan.crashtv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.selmevan.crashtv.gui.activityvideo.AudioTrackAdapter;
import org.selmevan.crashtv.gui.activityvideo.ControlsClickListener;
import org.selmevan.crashtv.gui.activityvideo.ControlsSeekBarListener;
import org.selmevan.crashtv.interfaces.IVideoPlayer;
import org.selmevan.crashtv.objects.AudioTrack;
import org.selmevan.crashtv.objects.VideoPlayerLibVlc;
import org.selmevan.crashtv.utils.Helpers;

public class ActivityVideo extends Activity {
    /**
     * Current controls overlay, null after hideControls; each showControls call creates a new one
     * and overwrites this.
     */
    private Dialog mControlsDialog;
    /**
     * Pending auto-hide countdown, replaced on every notifyGuiLive.
     */
    private Timer mGuiHideTimer;
    private ImageLoader mImageLoader;
    private Typeface mFont;
    /**
     * Acquired in play and released in onPause; onResume uses isHeld to decide whether playback
     * must restart.
     */
    private WifiManager.WifiLock wifiLock;

    private String mUsername;
    private String mPassword;
    private String mTitle;
    /**
     * Video id used in the stream and logo urls; 0 when the intent has no "playvideo" extra.
     */
    private int mVideoId = 0;

    /**
     * Reference to the activity for anonymous classes and listeners, where this would mean the
     * inner object.
     */
    private final ActivityVideo mActivityVideo = this;
    private IVideoPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageLoader = ImageLoader.getInstance();

        setContentView(R.layout.activity_video);
        initUi();
    }
    private void initUi(){
        // Full screen and keep-screen-on so the video is not covered or cut by the screen timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mFont = Helpers.getFontLight(this);

        mPlayer = new VideoPlayerLibVlc(this);

        mUsername = mPreferences.getString("username", "");
        mPassword = mPreferences.getString("password", "");

        SurfaceView mSurface = (SurfaceView) findViewById(R.id.activity_video_videosurface);
        mSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControls(true);
            }
        });

        // play needs mUsername and mPassword, so it must stay after they are read; mTitle is used
        // only later by showControls.
        mVideoId = getIntent().getIntExtra("playvideo", 0);
        play(mVideoId);
        mTitle = getIntent().getStringExtra("title");
    }

    /**
     * isSeekFocus chooses which control gets D-pad focus: true gives it to the seek bar
     * (left/right keys, surface tap), false to play/pause (center/enter).
     */
    private void showControls(boolean isSeekFocus){
        LayoutInflater mInflater = getLayoutInflater();
        final View view = mInflater.inflate(R.layout.activity_video_layout_controls, null);

        mControlsDialog = new Dialog(this);
        mControlsDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        mControlsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sized to the screen before show, then switched to MATCH_PARENT after show below.
        mControlsDialog.getWindow().setLayout(Helpers.getScreenWidth(this), Helpers.getScreenHeight(this));
        mControlsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mControlsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mControlsDialog.setContentView(view);

        LinearLayout mControlsSpace = (LinearLayout) view.findViewById(R.id.activity_video_controls_space);
        ImageView mLogoView = (ImageView) view.findViewById(R.id.activity_video_controls_logo);
        TextView mTitleView = (TextView) view.findViewById(R.id.activity_video_controls_title);
        ImageButton mButtonPlayPause = (ImageButton) view.findViewById(R.id.activity_video_controls_play);
        ImageButton mButtonAudiotracks = (ImageButton) view.findViewById(R.id.activity_video_controls_audiotracks);
        SeekBar mSeekBar = (SeekBar) view.findViewById(R.id.activity_video_controls_seekbar);

        mTitleView.setTypeface(mFont);
        mTitleView.setText(mTitle);

        mImageLoader.displayImage(Helpers.getServerUrl(this) + "videologo?id=" + mVideoId, mLogoView);
        // The icon shows pause while playing and play otherwise; the audio track button appears
        // only during playback.
        mButtonPlayPause.setImageDrawable(isPlaying() ? ContextCompat.getDrawable(this, R.drawable.icon_pause) : ContextCompat.getDrawable(this, R.drawable.icon_play));
        mButtonAudiotracks.setVisibility(isPlaying() ? View.VISIBLE : View.GONE);

        // Tapping the empty area dismisses the overlay without clearing mControlsDialog.
        mControlsSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mControlsDialog.dismiss();
            }
        });

        if(isSeekFocus)
            mSeekBar.requestFocus();
        else
            mButtonPlayPause.requestFocus();

        ControlsClickListener mControlsClickListener = new ControlsClickListener(mActivityVideo, mButtonAudiotracks);
        mButtonPlayPause.setOnClickListener(mControlsClickListener);
        mButtonAudiotracks.setOnClickListener(mControlsClickListener);

        ControlsSeekBarListener mControlsSeekBarListener = new ControlsSeekBarListener(mActivityVideo, mButtonPlayPause, mButtonAudiotracks);
        mSeekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.seekbar), PorterDuff.Mode.SRC_IN);
        mSeekBar.setOnSeekBarChangeListener(mControlsSeekBarListener);
        mSeekBar.setOnKeyListener(mControlsSeekBarListener);
        // The seek bar starts at the player's current progress.
        mSeekBar.setProgress(mPlayer.getProgress());

        mControlsDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Any key in the dialog restarts the hide countdown; returning false lets the key
                // still reach the focused control.
                notifyGuiLive();
                return false;
            }
        });

        mControlsDialog.show();
        mControlsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Starts the countdown for this newly opened overlay.
        notifyGuiLive();
    }

    private void play(int id){
        // Credentials are url-encoded; for id 5 the url ends in "video?id=5&u=...&p=..." after the
        // server prefix.
        String mUrl = Helpers.getServerUrl(this) + "video?id=" + id + "&u=" + Uri.encode(mUsername) + "&p=" + Uri.encode(mPassword);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Each call creates and acquires a new lock. After onCreate the lock is still held at the
        // first onResume, so play is not called twice; once onPause releases it, onResume sees
        // isHeld false and plays again.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        wifiLock.acquire();

        mPlayer.playUrl(mUrl);
    }

    public boolean isPlaying(){
        // False when no player exists.
        return mPlayer != null && mPlayer.isPlaying();
    }

    public void notifyGuiLive(){
        // Cancelling the old timer means only the latest countdown fires.
        if(mGuiHideTimer != null)
            mGuiHideTimer.cancel();
        mGuiHideTimer = new Timer();
        class HideControlsWaiter extends TimerTask {
            @Override
            public void run() {
                // A TimerTask runs on the timer's own thread, so the dismissal is posted to the UI
                // thread.
                mActivityVideo.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideControls();
                    }
                });

            }
        }
        // 20000 ms: the controls close 20 seconds after opening or after the last key press.
        mGuiHideTimer.schedule(new HideControlsWaiter(), 20000);
    }

    public void hideControls(){
        // Skipped when there is no dialog or it is already dismissed, such as by a tap on the
        // empty area.
        if(mControlsDialog != null && mControlsDialog.isShowing()) {
            mControlsDialog.dismiss();
            mControlsDialog = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mPlayer != null) {
            mPlayer.stop();
        }
        // Released here and retaken by play when onResume finds it not held.
        wifiLock.release();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(!wifiLock.isHeld())
            play(mVideoId);
    }
    @Override
    protected void onStop() {
        super.onStop();
        if(mPlayer != null) {
            mPlayer.stop();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mPlayer != null) {
            mPlayer.stop();
        }
        // Cancel the timer and dismiss the overlay so neither outlives the activity.
        if(mGuiHideTimer != null)
            mGuiHideTimer.cancel();
        hideControls();
    }

    /* EVENTS */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, handled or not, restarts the hide countdown.
        notifyGuiLive();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showControls(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                showControls(false);
                return true;
            default:
                break;
        }
        // Other keys, including back, get the default handling.
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /* METHODS */

    public void showAudioTracks() {
        final Dialog mAudioTracksDialog = new Dialog(this);
        LayoutInflater mInflater = getLayoutInflater();
        final ArrayList<AudioTrack> mTracks;

        View mView = mInflater.inflate(R.layout.activity_tv_layout_audiotracks_dialog, null);

        mAudioTracksDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.transparent));
        mAudioTracksDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final ListView mTracksList = (ListView) mView.findViewById(R.id.activity_tv_audiotracks_list);
        // The track list is fetched once, and clicks index into this same list, so a row's
        // position maps to the track shown in that row.
        mTracks = mPlayer.getAudioTracks();
        mTracksList.setAdapter(new AudioTrackAdapter(mActivityVideo, mTracks));
        mTracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mPlayer.setAudioTrack(mTracks.get(position).getId());
                mAudioTracksDialog.dismiss();
            }
        });

        mAudioTracksDialog.setContentView(mView);
        mAudioTracksDialog.show();
    }

    public void pause(){
        // Pauses only while playing; resume below acts only when not playing.
        if(isPlaying())
            mPlayer.pause();
    }

    public void resume(){
        if(!isPlaying())
            mPlayer.resume();
    }

    public void seekTo(int pos){
        // Ignored when no player exists.
        if(mPlayer != null)
            mPlayer.seekTo(pos);
    }

    public void playbackEnd(){
        // End of playback is handled like back, which finishes this activity.
        onBackPressed();
    }
}
