/*
 * Runs the full-screen playback screen: it starts a channel from the list and id passed in the
 * launching intent, switches channels from keys, typed numbers and swipes, and shows controls, EPG
 * and audio-track dialogs over the video. Each playback goes through playChannel, which builds a
 * server URL from the stored credentials and the current offset in seconds behind live, then hands
 * it to the chosen IPlayer either directly or after an AsyncTask fetch. mCurrentChannel and
 * mCurrentOffset are the shared state that the dialogs, EPG lookups and resume logic read. Several
 * java.util.Timer objects debounce input or schedule work; their tasks post back with
 * runOnUiThread, and onDestroy cancels them all.
 */
package org.selmevan.crashtv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.selmevan.crashtv.gui.activitytv.AudioTrackAdapter;
import org.selmevan.crashtv.gui.activitytv.ControlsListener;
import org.selmevan.crashtv.gui.activitytv.EpgFragment;
import org.selmevan.crashtv.gui.activitytv.SurfaceSwipeListener;
import org.selmevan.crashtv.interfaces.IEpgDownloadCallback;
import org.selmevan.crashtv.interfaces.IPlayer;
import org.selmevan.crashtv.objects.AudioTrack;
import org.selmevan.crashtv.objects.Channel;
import org.selmevan.crashtv.objects.EpgEvent;
import org.selmevan.crashtv.objects.PlayerLibVlc;
import org.selmevan.crashtv.objects.PlayerNative;
import org.selmevan.crashtv.utils.EpgDownloader;
import org.selmevan.crashtv.utils.Helpers;
import org.selmevan.crashtv.utils.Log;

public class ActivityTv extends Activity implements IEpgDownloadCallback {

    /**
     * Reference to the activity for anonymous and inner classes, where plain this would mean the
     * inner object.
     */
    private final ActivityTv mActivityTv = this;

    private final String TAG = "AcrivityTv";
    /**
     * Formats the start time shown in the toast that confirms a scheduled channel switch.
     */
    private final SimpleDateFormat mScheduleDateFormat = new SimpleDateFormat("dd.MMMM HH:mm", Locale.getDefault());
    /**
     * Formats the start and end times of the current EPG event in the controls dialog.
     */
    private final SimpleDateFormat mEpgDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Divisor that turns swipe distance into seconds of time shift: a 300-unit swipe becomes 100
     * seconds.
     */
    private final int SWIPEDELIMITER = 3;

    private View mEpgView;

    private Dialog mEpgDialog;
    private Dialog mControlsDialog;

    private Timer mGuiHideTimer;
    private Timer mChannelScheduleTimer;
    private EpgDownloader mEpgDownloader;
    private Timer mEpgUpdateTimer;
    private Timer playChannelTimer;
    private Timer mInputTimer;

    /**
     * Replaced in initUi by the list from the intent; its order sets channel up/down order and the
     * meaning of typed channel numbers.
     */
    private ArrayList<Channel> mChannels = new ArrayList<>();
    /**
     * EPG events keyed by a channel's EPG id, as read in getEpgEvents; replaced wholesale when a
     * download completes.
     */
    private SparseArray<ArrayList<EpgEvent>> mEpg = new SparseArray<>();

    private String mUsername;
    private String mPassword;

    private ImageLoader mImageLoader;

    /**
     * Moment of the last pause; resumeChannel turns it into extra offset.
     */
    private Date mPauseDate;

    private IPlayer mPlayer;

    private EpgFragment mEpgFragment;

    /**
     * True while a schedulePlayChannel timer is pending; only the controls dialog reads it, to
     * show the schedule button.
     */
    private boolean isChannelScheduled = false;

    private Channel mCurrentChannel;
    /**
     * Seconds behind live of the running stream; 0 means live and selects the URL without offset
     * and session id.
     */
    private int mCurrentOffset;

    private Toast mToast;
    /**
     * Created on the first swipe and reused so each swipe updates one on-screen label instead of
     * stacking toasts.
     */
    private Toast mOsdToast;
    private Toast mLongToast;

    /**
     * Digits typed so far for a channel number, at most three, cleared when the input timer fires.
     */
    private String num = "";

    /**
     * Recreated on every playChannel call; the previous lock is released first so only one is
     * held.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * mSwipeValue is the offset to apply when the finger lifts (0 means none pending); mSwipeTmp
     * is the last swipe length in seconds.
     */
    private int mSwipeValue = 0, mSwipeTmp = 0;

    /**
     * Set by onPause so onResume knows to restart the stream that onPause stopped.
     */
    private boolean isStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = ImageLoader.getInstance();
        setContentView(R.layout.activity_tv);
        // initUi picks the player and starts the first channel, so the image loader must already
        // be assigned above.
        initUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The stream is stopped rather than paused; onResume builds a fresh playback from the
        // saved channel and offset.
        if (mPlayer != null)
            mPlayer.stop();
        isStopped = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only restarts after an onPause; the first onResume after onCreate finds isStopped false,
        // as initUi has already started playback.
        if (isStopped)
            playChannel(mCurrentChannel, mCurrentOffset);
        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onPause has already stopped the player and set isStopped, so this is a second stop
        // without changing the resume flag.
        if (mPlayer != null)
            mPlayer.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.out("Destroy ActivityTv");
        // Every timer and the downloader are cancelled first so no queued task can post work to a
        // destroyed activity.
        if (mEpgDownloader != null)
            mEpgDownloader.cancel(false);
        if (mEpgUpdateTimer != null)
            mEpgUpdateTimer.cancel();
        cancelSchedule();
        if (mInputTimer != null)
            mInputTimer.cancel();
        if (playChannelTimer != null)
            playChannelTimer.cancel();
        if (mGuiHideTimer != null)
            mGuiHideTimer.cancel();
        // The map is emptied and dropped after the EPG timer is cancelled, so no new download
        // cycle refills it.
        mEpg.clear();
        mEpg = null;
        System.gc();

        if (mPlayer != null) {
            // The restart handler is stopped before stop() so the player does not try to start the
            // stream again.
            mPlayer.stopRestartHandler();
            mPlayer.stop();
        }
        // Releases the lock taken by the last playChannel call.
        wifiLock.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Any key press, handled or not, restarts the 20-second timer that hides the dialogs.
        notifyGuiLive();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the screen immediately instead of closing an overlay first.
                finish();
                handled = true;
                break;
            // Each digit key, from the top row or the numeric pad, is added to the typed channel
            // number.
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_NUMPAD_0:
                enterChannelNumber(0);
                handled = true;
                break;
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_NUMPAD_1:
                enterChannelNumber(1);
                handled = true;
                break;
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_NUMPAD_2:
                enterChannelNumber(2);
                handled = true;
                break;
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_NUMPAD_3:
                enterChannelNumber(3);
                handled = true;
                break;
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_NUMPAD_4:
                enterChannelNumber(4);
                handled = true;
                break;
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_NUMPAD_5:
                enterChannelNumber(5);
                handled = true;
                break;
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_NUMPAD_6:
                enterChannelNumber(6);
                handled = true;
                break;
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_NUMPAD_7:
                enterChannelNumber(7);
                handled = true;
                break;
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_NUMPAD_8:
                enterChannelNumber(8);
                handled = true;
                break;
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_NUMPAD_9:
                enterChannelNumber(9);
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // Next channel with wrap-around: with 10 channels and the current one at index 9,
                // index 0 is chosen; otherwise index + 1, played live after the debounce delay.
                playChannelWithDelay(
                        mChannels.indexOf(mCurrentChannel) == mChannels.size() - 1 ? mChannels.get(0) : mChannels.get(mChannels.indexOf(mCurrentChannel) + 1), 0);
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Previous channel with wrap-around: from index 0 it jumps to the last channel,
                // otherwise to index - 1.
                playChannelWithDelay(
                        mChannels.indexOf(mCurrentChannel) == 0 ? mChannels.get(mChannels.size() - 1) : mChannels.get(mChannels.indexOf(mCurrentChannel) - 1), 0);
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left/right open the controls with the seek bar focused when the channel has time
                // shift, so the next arrow press seeks; otherwise the play button gets focus.
                if (mCurrentChannel.isHaveShift())
                    showControls(true);
                else
                    showControls(false);
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_INFO:
                // Opens the controls with focus on the play/pause button.
                showControls(false);
                handled = true;
                break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_GUIDE:
                // Menu, F10 and guide keys open the EPG dialog; search does the same below.
                showEpg();
                handled = true;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                showEpg();
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggles from the player's actual state; resuming goes through playChannel with a
                // larger offset rather than a plain unpause.
                if (mActivityTv.isPaused())
                    mActivityTv.resumeChannel();
                else
                    mActivityTv.pauseChannel();
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Stop goes through the normal back handling rather than finish().
                onBackPressed();
                handled = true;
                break;
            default:
                // Other keys go to the default Activity handling, and its result is returned.
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * INIT
     */
    private void initUi() {
        // Full screen and keep-screen-on flags are set before any dialog is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The EPG dialog and fragment exist before playback and the EPG timer start, since both
        // later use mEpgFragment.
        initEpgView();
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(
                this);
        // Preference 1 selects the native player; 0 and any other value select the LibVLC player.
        switch (mPreferences.getInt("player", 0)) {
            case 0:
                mPlayer = new PlayerLibVlc(this);
                break;
            case 1:
                mPlayer = new PlayerNative(this);
                break;
            default:
                mPlayer = new PlayerLibVlc(this);
                break;
        }
        // Missing credentials default to empty strings, which are still placed in every stream
        // URL.
        mUsername = mPreferences.getString("username", "");
        mPassword = mPreferences.getString("password", "");
        // The channel list arrives as a serializable extra and replaces the empty list made at
        // construction.
        mChannels = (ArrayList<Channel>) getIntent().getSerializableExtra("channels");
        SurfaceView mSurface = (SurfaceView) findViewById(R.id.activity_tv_videosurface);

        // Taps open the controls, horizontal swipes pick a new time-shift offset, and lifting the
        // finger plays it.
        mSurface.setOnTouchListener(new SurfaceSwipeListener(this) {
            @Override
            public void onTouchUp() {
                // Applies a pending swipe at the chosen offset and clears it, so a tap with no
                // swipe restarts nothing.
                if (mSwipeValue > 0) {
                    playChannel(mCurrentChannel, mSwipeValue);
                    mSwipeValue = 0;
                }
            }

            @Override
            public void onTouchDown() {
            }

            @Override
            public void onClick() {
                // A tap opens the controls with the seek bar focused.
                showControls(true);
            }

            @Override
            public void onSwipeRight(int distanceX) {
                // A swipe right moves toward live: at offset 500 s, a 300-unit swipe gives 100 s
                // and a pending offset of 400.
                mSwipeTmp = (Math.abs(distanceX) / SWIPEDELIMITER);
                // Applies only on shifted channels and only while the result stays above zero, so
                // a swipe never reaches offset 0.
                if (mCurrentChannel.isHaveShift() && mCurrentOffset - mSwipeTmp > 0) {
                    if (mOsdToast == null)
                        mOsdToast = Toast.makeText(getApplicationContext(),
                                "", Toast.LENGTH_SHORT);
                    // The toast is shown only when it is not already visible; after that only its
                    // text changes as the swipe goes on.
                    if (!mOsdToast.getView().isShown()) {
                        mOsdToast.setGravity(Gravity.TOP, 0, 0);
                        mOsdToast.show();
                    }
                    mOsdToast.setText("+" + Helpers.millisToHmsString(mSwipeTmp * 1000));
                    // Held until onTouchUp, so moving the finger changes the target without
                    // restarting the stream.
                    mSwipeValue = mCurrentOffset - mSwipeTmp;
                }
            }

            @Override
            public void onSwipeLeft(int distanceX) {
                // A swipe left moves further back: at offset 500 s, a 300-unit swipe gives 100 s
                // and a pending offset of 600.
                mSwipeTmp = (Math.abs(distanceX) / SWIPEDELIMITER);
                // Accepted only while the new offset stays below the channel's shift duration.
                if (mCurrentChannel.isHaveShift() && mCurrentChannel.getShiftDuration() > mCurrentOffset + mSwipeTmp) {
                    if (mOsdToast == null)
                        mOsdToast = Toast.makeText(getApplicationContext(),
                                "", Toast.LENGTH_SHORT);
                    if (!mOsdToast.getView().isShown()) {
                        mOsdToast.setGravity(Gravity.TOP, 0, 0);
                        mOsdToast.show();
                    }
                    mOsdToast.setText("-" + Helpers.millisToHmsString(mSwipeTmp * 1000));
                    // Held until onTouchUp, as for the right swipe.
                    mSwipeValue = mCurrentOffset + mSwipeTmp;
                }
            }

            @Override
            public void onSwipeTop(int distanceX) {
            }
        });
        // Starts the channel whose id is in the playchannel extra, live; with no extra, id 0 is
        // searched for.
        playChannel(getChannelById(getIntent().getIntExtra("playchannel", 0)), 0);
        // Starts the repeating EPG download only after the first playback is under way.
        epgUpdater();
    }

    @SuppressLint("InflateParams")
    private void initEpgView() {
        // Returns when both the view and the dialog exist, so the EPG dialog is built at most
        // once.
        if (!(mEpgView == null || mEpgDialog == null)) return;
        mEpgDialog = new Dialog(this);
        mEpgView = getLayoutInflater().inflate(
                R.layout.activity_tv_layout_epg, null);
        mEpgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEpgDialog.setContentView(mEpgView);
        // The fragment is looked up through the activity's fragment manager once the layout
        // holding it is inflated.
        mEpgFragment = (EpgFragment) getFragmentManager().findFragmentById(R.id.epg_fragment);
        mEpgDialog.getWindow().setBackgroundDrawableResource(
                R.color.transparent);
        // Sized to the whole screen, with a transparent background and no dimming, so the EPG sits
        // over the video.
        mEpgDialog.getWindow().setLayout(Helpers.getScreenWidth(this),
                Helpers.getScreenHeight(this));
        mEpgDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mEpgDialog
                .getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * PLAYER
     */
    public void playChannel(Channel channel, int offset) {
        // The channel and offset are saved before the URL is built, so onResume, the EPG lookups
        // and the controls all see the new target.
        mCurrentChannel = channel;
        mCurrentOffset = offset;
        String mUrl;
        // Live playback needs only channel id and credentials; the password and username are
        // URL-encoded.
        if (offset == 0)
            mUrl = Helpers.getServerUrl(this) + "channel?id=" + channel.getId() + "&u=" + Uri.encode(mUsername) + "&p=" + Uri.encode(mPassword);
        else {
            // Offset playback adds the offset and a session id: an MD5 of username, password and
            // the current Unix time in seconds.
            String sessionId = Helpers.md5(mUsername + mPassword + System.currentTimeMillis() / 1000);
            mUrl = Helpers.getServerUrl(this) + "channel?id=" + channel.getId() + "&u=" + Uri.encode(mUsername) + "&p=" + Uri.encode(mPassword) + "&offset=" + offset + "&s=" + sessionId;
        }
        // The previous lock is released before a new one is created, so switching channels never
        // holds two locks.
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "mylock");
        wifiLock.acquire();

        // Channels with a shift duration are played from the built URL directly; all others go
        // through the background fetch.
        if (channel.getShiftDuration() > 0)
            playStream(mUrl);
        else
            // Channels without shift get the actual stream address from the server response
            new PlayPassthroughChannel().execute(mUrl);
    }

    /**
     * Fetches the URL off the UI thread, then plays the fetched text as the stream address.
     */
    class PlayPassthroughChannel extends AsyncTask<String, Void, Void> {

        String mContent;

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The response text is kept in a field so onPostExecute can read it.
                mContent = Helpers.getHtml(params[0]);
            } catch (IOException e) {
                // On a read error the request URL itself is played, so playback is still
                // attempted.
                mContent = params[0];
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after the fetch, which the player calls need.
            playStream(mContent);
        }
    }

    /**
     * Hands the stream to the player, then the decoder stored for the channel's type.
     */
    private void playStream(String url) {
        // setDecoder is called after playUrl, on the stream just started.
        mPlayer.playUrl(url);
        // HD channels read the decoderhd preference and others read decodersd; both default to 0.
        mPlayer.setDecoder(PreferenceManager.getDefaultSharedPreferences(this).getInt(
                mCurrentChannel.getType() == Channel.TYPE_HD ? "decoderhd" : "decodersd", 0));
    }

    /**
     * PLAYER CONTROLS
     */
    private void showControls(boolean isSeekFocus) {

        // Checking if view is open and if - close them
        if (mControlsDialog != null)
            try {
                // Any earlier controls dialog is closed first; dismiss errors are only printed so
                // a new dialog can still open.
                mControlsDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        // View
        View view = getLayoutInflater().inflate(
                R.layout.activity_tv_layout_controls, null);

        // Dialog
        mControlsDialog = new Dialog(this);
        // Same full-screen, transparent, undimmed window setup as the EPG dialog, built anew on
        // each call.
        mControlsDialog.getWindow().setBackgroundDrawableResource(
                R.color.transparent);
        mControlsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mControlsDialog.getWindow().setLayout(Helpers.getScreenWidth(this),
                Helpers.getScreenHeight(this));
        mControlsDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mControlsDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mControlsDialog.setContentView(view);

        // GUI Assign
        ImageView mControlsLogo = (ImageView) view.findViewById(R.id.activity_tv_controls_logo);
        TextView mEventStart = (TextView) view.findViewById(R.id.activity_tv_controls_start);
        TextView mEventEnd = (TextView) view.findViewById(R.id.activity_tv_controls_end);
        LinearLayout mControlsSpace = (LinearLayout) view
                .findViewById(R.id.activity_tv_controls_space);
        LinearLayout mControlsInfo = (LinearLayout) view
                .findViewById(R.id.activity_tv_controls_info_layout);
        TextView mEventTitle = (TextView) view
                .findViewById(R.id.activity_tv_controls_event_title);
        ImageButton mButtonSchedule = (ImageButton) view
                .findViewById(R.id.activity_tv_controls_schedule);
        ImageButton mButtonEpg = (ImageButton) view
                .findViewById(R.id.activity_tv_controls_epg);
        ImageButton mButtonRewind = (ImageButton) view
                .findViewById(R.id.activity_tv_controls_rewind);
        ImageButton mButtonPlayPause = (ImageButton) view
                .findViewById(R.id.activity_tv_controls_play);
        ImageButton mButtonForward = (ImageButton) view
                .findViewById(R.id.activity_tv_controls_forward);
        ImageButton mButtonAudiotracks = (ImageButton) view
                .findViewById(R.id.activity_tv_controls_audiotracks);
        ProgressBar mProgressBar = (ProgressBar) view
                .findViewById(R.id.activity_tv_controls_progress);
        SeekBar mSeekBar = (SeekBar) view
                .findViewById(R.id.activity_tv_controls_seekbar);

        // GUI Actions
        mImageLoader.displayImage(Helpers.getServerUrl(this) + "logos?id=" + mCurrentChannel.getId(), mControlsLogo);

        mControlsSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideControls();
            }
        });

        // With the seek bar focused, left/right keys step through the shift at once; otherwise the
        // play button takes the first press.
        if (isSeekFocus)
            mSeekBar.requestFocus();
        else
            mButtonPlayPause.requestFocus();
        // Channels without shift hide every playback control; shifted channels show rewind/forward
        // only in touch mode, and D-pad users seek with the seek bar.
        if (!mCurrentChannel.isHaveShift()) {
            mButtonPlayPause.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mButtonRewind.setVisibility(View.GONE);
            mButtonForward.setVisibility(View.GONE);
        }
        else if (mCurrentChannel.isHaveShift() && view.isInTouchMode()) {
            mButtonRewind.setVisibility(View.VISIBLE);
            mButtonForward.setVisibility(View.VISIBLE);
        } else {
            // Shifted channel without touch mode: rewind and forward are hidden.
            mButtonRewind.setVisibility(View.GONE);
            mButtonForward.setVisibility(View.GONE);
        }

        Calendar mCurrentCalendar = Calendar.getInstance();
        Date mCurrentDate = mCurrentCalendar.getTime();
        // The event playing at the current offset, or null when no EPG is loaded for this channel.
        EpgEvent mEvent = getCurrentEpgEvent();

        if (mEvent != null) {
            // Progress is measured at the playback time, not wall time: 10 minutes behind live in
            // a 60-minute event that began 40 minutes ago gives 30 of 60 minutes.
            Date mDate = new Date(mCurrentDate.getTime() - mCurrentOffset * 1000);
            mControlsInfo.setVisibility(View.VISIBLE);
            mEventTitle.setText(mEvent.getTitle());
            mEventStart.setText(mEpgDateFormat.format(mEvent.getStart()));
            mEventEnd.setText(mEpgDateFormat.format(mEvent.getEnd()));
            mProgressBar.setProgress(Helpers
                    .calcProgress(mDate.getTime()
                            - mEvent.getStart().getTime(), mEvent.getEnd()
                            .getTime()
                            - mEvent.getStart().getTime()));
        } else {
            mControlsInfo.setVisibility(View.GONE);
        }
        // Seconds since the channel's shift window started; capped below by the shift duration.
        long mMaxShift = (mCurrentDate.getTime() - mCurrentChannel.getShiftStart()
                .getTime()) / 1000;
        int mShift;
        if (mMaxShift < mCurrentChannel.getShiftDuration())
            mShift = (int) mMaxShift;
        else
            mShift = mCurrentChannel.getShiftDuration();

        mSeekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.seekbar), PorterDuff.Mode.SRC_IN);
        mSeekBar.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.seekbar), PorterDuff.Mode.SRC_IN);
        // Example: shift started 7200 s ago and lasts 3600 s, so max is 3600; at offset 600 the
        // thumb sits at 3000, live being the right end.
        mSeekBar.setMax(mShift);
        mSeekBar.setKeyProgressIncrement(30);
        // The seek bar counts from the oldest point, so the thumb is at max minus the offset.
        mSeekBar.setProgress(mShift - mCurrentOffset);
        // One listener handles every button, the seek bar and its keys; it gets the same shift
        // maximum as the bar.
        ControlsListener mControlsListener = new ControlsListener(mActivityTv, mControlsDialog, mControlsInfo, mButtonAudiotracks, mButtonPlayPause, mButtonRewind, mButtonForward,
                mEventTitle, mEventStart, mEventEnd, mProgressBar, mSeekBar, mShift);
        mButtonSchedule.setOnClickListener(mControlsListener);
        mButtonEpg.setOnClickListener(mControlsListener);
        mButtonRewind.setOnClickListener(mControlsListener);
        mButtonPlayPause.setOnClickListener(mControlsListener);
        mButtonForward.setOnClickListener(mControlsListener);
        mButtonAudiotracks.setOnClickListener(mControlsListener);
        mSeekBar.setOnSeekBarChangeListener(mControlsListener);
        mSeekBar.setOnKeyListener(mControlsListener);
        // The schedule button, shown only while a switch is pending, is the way to reach
        // cancelSchedule from the controls.
        if (isChannelScheduled)
            mButtonSchedule.setVisibility(View.VISIBLE);
        else
            mButtonSchedule.setVisibility(View.GONE);
        // When the player is not playing, audio-track and seek buttons are made invisible and the
        // play icon is shown.
        if (mPlayer.isPlaying())
            mButtonPlayPause.setImageDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.icon_pause));
        else {
            mButtonAudiotracks.setVisibility(View.INVISIBLE);
            mButtonRewind.setVisibility(View.INVISIBLE);
            mButtonForward.setVisibility(View.INVISIBLE);
            mButtonPlayPause.setImageDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.icon_play));
        }

        // Keys inside the dialog also restart the hide timer; returning false lets the dialog
        // handle them as usual.
        mControlsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                notifyGuiLive();
                return false;
            }
        });

        // The layout is set again after show() so the dialog fills the screen.
        mControlsDialog.show();
        mControlsDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Starts the 20-second hide countdown for the new dialog.
        notifyGuiLive();
    }

    public Channel getChannelById(int channelId) {
        // Returns the first channel with that id, or null when none matches.
        Channel mChannel = null;
        for (Channel channel : mChannels) {
            if (channel.getId() == channelId) {
                mChannel = channel;
                break;
            }
        }
        return mChannel;
    }

    /**
     * EPG
     */
    private void epgUpdater() {
        // Only one EPG timer is made; later calls do nothing.
        if (mEpgUpdateTimer == null) {
            mEpgUpdateTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    Log.out("EPG", "Starting download");
                    // Runs on the timer thread; the old data is cleared before a new downloader is
                    // made.
                    mEpg.clear();
                    // The activity is passed twice, the second time as the IEpgDownloadCallback
                    // that receives the result.
                    mEpgDownloader = new EpgDownloader(mActivityTv, mActivityTv);
                }
            };
            // Runs now and then every 180 minutes, 10,800,000 ms, until onDestroy cancels it.
            mEpgUpdateTimer.scheduleAtFixedRate(timerTask, 0, 180 * 60 * 1000);
        }
    }

    public void hideControls() {
        // Does nothing unless the dialog is showing; the field is cleared only after a dismiss
        // attempt.
        if (mControlsDialog != null && mControlsDialog.isShowing()) {
            try {
                mControlsDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mControlsDialog = null;
        }
    }

    public EpgEvent getCurrentEpgEvent() {
        Calendar mCalendar = Calendar.getInstance();
        Date mDate;
        // Playback time is now minus the offset in seconds; then the first filtered event ending
        // after it is returned, or null.
        if (getCurrentOffset() > 0)
            mDate = new Date(mCalendar.getTimeInMillis() - getCurrentOffset() * 1000);
        else
            mDate = new Date(mCalendar.getTimeInMillis());
        EpgEvent mCurrentEvent = null;
        // The filtered list keeps the order of the stored events, so the first match is the
        // earliest one in that order that ends after the playback time.
        for (EpgEvent epg : getEpgEvents(mCurrentChannel)) {
            if (epg.getEnd().after(mDate)) {
                mCurrentEvent = epg;
                break;
            }
        }
        return mCurrentEvent;
    }

    class HideControlsWaiter extends TimerTask {

        public void run() {
            // Runs on a timer thread, so the dialog calls are posted to the UI thread.
            mActivityTv.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideControls();
                    hideEpg();
                }
            });
        }
    }

    /**
     * Any user activity calls this to push the auto-hide of both dialogs 20 seconds into the
     * future.
     */
    public void notifyGuiLive() {
        if (mGuiHideTimer != null)
            mGuiHideTimer.cancel();
        // Each call cancels the old timer and makes a new one, so only the last activity counts.
        mGuiHideTimer = new Timer();
        mGuiHideTimer.schedule(new HideControlsWaiter(), 20000);
    }

    /**
     * Read by controls, EPG code and the lookups here.
     */
    public int getCurrentOffset() {
        return mCurrentOffset;
    }

    /**
     * Builds a new list for the channel from the stored events, setting type, channel id and
     * progress on each kept event.
     */
    public ArrayList<EpgEvent> getEpgEvents(Channel channel) {
        ArrayList<EpgEvent> mAllEvents = mEpg.get(channel.getEpgId());

        ArrayList<EpgEvent> mEvents = new ArrayList<>();

        // No EPG for the channel's EPG id gives an empty list, never null.
        if (mAllEvents == null)
            mEvents = new ArrayList<>();
        else {
            Calendar mCurrentCalendar = Calendar.getInstance();
            Date mCurrentDate = mCurrentCalendar.getTime();
            Date mDate;
            // Lower bound for a shifted channel is the later of now minus the shift duration and
            // the shift start: with a 3600 s shift begun 1800 s ago, it is the shift start.
            if (channel.isHaveShift())
                if (channel.getShiftStart().before(
                        new Date(mCurrentCalendar.getTimeInMillis()
                                - channel.getShiftDuration() * 1000))) {
                    mDate = new Date(mCurrentCalendar.getTimeInMillis()
                            - channel.getShiftDuration() * 1000);
                } else {
                    mDate = channel.getShiftStart();
                }
            else
                mDate = mCurrentDate;
            if (channel.isHaveShift()) {
                for (EpgEvent event : mAllEvents) {
                    // The stored event objects are changed in place, so each call overwrites the
                    // type, progress and channel id set by the last call.
                    event.setChannelId(channel.getId());
                    event.setProgress(0);
                    // Only events starting after the lower bound, still reachable in the shift
                    // window, are kept for a shifted channel.
                    if (event.getStart().after(mDate)) {
                        if (event.getEnd().before(mCurrentDate)
                                && event.getEnd().before(mCurrentDate)) {
                            event.setChannelId(channel.getId());
                            event.setEventType(EpgEvent.EVENT_TYPE.PREVIOUS_WITH_SHIFT);
                            // While the current channel plays with an offset, the past event
                            // holding the playback time becomes PREVIOUS_PLAYING with progress at
                            // that time.
                            if (mCurrentChannel == channel && mCurrentOffset > 0) {
                                Date mEpgDate = new Date(mCurrentDate.getTime() - mCurrentOffset * 1000);
                                if (event.getStart().before(mEpgDate)
                                        && event.getEnd().after(mEpgDate)) {
                                    event.setEventType(EpgEvent.EVENT_TYPE.PREVIOUS_PLAYING);
                                    event.setProgress(Helpers.calcProgress(mEpgDate.getTime() - event.getStart().getTime(),
                                            event.getEnd().getTime() - event.getStart().getTime()));
                                }
                            }
                            // Past events inside the shift window are kept so they can be watched
                            // with an offset.
                            mEvents.add(event);
                        } else if (event.getStart().before(mCurrentDate)
                                && event.getEnd().after(mCurrentDate)) {
                            // An event spanning now is current; its progress is measured at wall
                            // time.
                            event.setChannelId(channel.getId());
                            event.setEventType(EpgEvent.EVENT_TYPE.CURRENT_WITH_SHIFT);
                            event.setProgress(Helpers.calcProgress(mCurrentCalendar.getTimeInMillis() - event.getStart().getTime(),
                                    event.getEnd().getTime() - event.getStart().getTime()));
                            mEvents.add(event);
                        } else if (event.getStart().after(mCurrentDate)) {
                            event.setChannelId(channel.getId());
                            // Events that have not started yet are marked as upcoming.
                            event.setEventType(EpgEvent.EVENT_TYPE.NEXT);
                            mEvents.add(event);
                        }
                    }
                }
            } else
                for (EpgEvent event : mAllEvents) {
                    // Without shift, past events are dropped and only the running and later events
                    // are kept.
                    event.setChannelId(channel.getId());
                    event.setProgress(0);
                    if (event.getStart().before(mCurrentDate)
                            && event.getEnd().after(mCurrentDate)) {
                        event.setChannelId(channel.getId());
                        // Progress of the running event is measured from now, as no offset applies
                        // to such a channel.
                        event.setEventType(EpgEvent.EVENT_TYPE.CURRENT_WITHOUT_SHIFT);
                        event.setProgress(Helpers.calcProgress(mCurrentCalendar.getTimeInMillis() - event.getStart().getTime(),
                                event.getEnd().getTime() - event.getStart().getTime()));
                        mEvents.add(event);
                    } else if (event.getStart().after(mCurrentDate)) {
                        event.setChannelId(channel.getId());
                        // Later events are marked as upcoming.
                        event.setEventType(EpgEvent.EVENT_TYPE.NEXT);
                        mEvents.add(event);
                    }
                }
        }

        return mEvents;
    }

    public void hideEpg() {
        if (mEpgDialog != null && mEpgDialog.isShowing()) {
            try {
                // The fragment's search dialog is closed before the EPG dialog itself; any error
                // is only printed.
                mEpgFragment.hideSearchDialog();
                mEpgDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void playChannelWithDelay(final Channel channel, final int offset) {
        // The channel is set at once so further up/down presses step from it; the offset is only
        // set when playChannel runs.
        mCurrentChannel = channel;
        makeToast(mCurrentChannel.getName());
        // Each press cancels the pending start: three presses within 1.5 s move three channels but
        // start only the last.
        if (playChannelTimer != null)
            playChannelTimer.cancel();
        playChannelTimer = new Timer();
        TimerTask playChannelTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playChannel(channel, offset);
                    }
                });
            }
        };
        // The stream starts 1500 ms after the last press, posted to the UI thread.
        playChannelTimer.schedule(playChannelTask, 1500);
    }

    @Override
    public void onEpgDownloadComplete(SparseArray<ArrayList<EpgEvent>> epg) {
        // The downloaded map replaces the old one rather than merging with it.
        mEpg = epg;
        // The EPG fragment reloads its rows from the new data.
        mEpgFragment.loadRows();
        Log.out(TAG, "EPG download complete! Size: " + mEpg.size());
    }

    @Override
    public void onEpgDownloadFail() {
        Log.out(TAG, "EPG download Fail!");
    }

    public void showEpg() {

        // The fragment is prepared before the dialog is shown, and the hide timer is restarted.
        mEpgFragment.onOpen();
        mEpgDialog.show();
        notifyGuiLive();
    }

    public int getCurrentEpgPosition(Channel channel) {

        Calendar mCalendar = Calendar.getInstance();
        Date mDate;
        // The offset applies only to the channel being played; other channels are looked up at
        // wall time.
        if (getCurrentOffset() > 0 && channel == mCurrentChannel)
            mDate = new Date(mCalendar.getTimeInMillis() - getCurrentOffset() * 1000);
        else
            mDate = new Date(mCalendar.getTimeInMillis());
        int position = 0;
        // Returns the index of the first event ending after that time; 0 when none does or the
        // list is empty.
        for (EpgEvent epg : getEpgEvents(channel)) {
            if (epg.getEnd().after(mDate)) {
                position = getEpgEvents(channel).indexOf(epg);
                break;
            }
        }
        return position;
    }

    public EpgEvent getEpgEventWithOffset(int offset) {
        Calendar mCalendar = Calendar.getInstance();
        Date mDate;
        // As getCurrentEpgEvent, but for a given offset instead of the current one.
        if (offset > 0)
            mDate = new Date(mCalendar.getTimeInMillis() - offset * 1000);
        else
            mDate = new Date(mCalendar.getTimeInMillis());
        EpgEvent mEvent = null;
        // Searches only the current channel's events; null when none end after the target time.
        for (EpgEvent epg : getEpgEvents(mCurrentChannel)) {
            if (epg.getEnd().after(mDate)) {
                mEvent = epg;
                break;
            }
        }
        return mEvent;

    }

    public void showAudioTracks() {
        final Dialog mAudioTracksDialog = new Dialog(this);
        View mView = getLayoutInflater().inflate(R.layout.activity_tv_layout_audiotracks_dialog, null);
        mAudioTracksDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.transparent));
        mAudioTracksDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ListView mTracksList = (ListView) mView.findViewById(R.id.activity_tv_audiotracks_list);
        // Tracks come from the player; a tap sets the chosen track's id on the player and closes
        // the dialog.
        final ArrayList<AudioTrack> mTracks = mPlayer.getAudioTracks();
        mTracksList.setAdapter(new AudioTrackAdapter(mActivityTv, mTracks));
        mTracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPlayer.setAudioTrack(mTracks.get(position).getId());
                mAudioTracksDialog.dismiss();
            }
        });
        mAudioTracksDialog.setContentView(mView);
        mAudioTracksDialog.show();
    }

    public boolean isPaused() {
        // Paused means the player reports it is not playing, whatever the cause.
        return !mPlayer.isPlaying();
    }

    public ArrayList<Channel> getChannels() {
        return mChannels;
    }

    public Channel getCurrentChannel() {
        return mCurrentChannel;
    }

    public void cancelSchedule() {
        // Stops a pending scheduled switch and clears the flag that shows the schedule button.
        if (mChannelScheduleTimer != null)
            mChannelScheduleTimer.cancel();
        mChannelScheduleTimer = null;
        isChannelScheduled = false;
    }

    public void pauseChannel() {
        // The pause time is saved so resumeChannel can restart further behind live.
        mPauseDate = Calendar.getInstance().getTime();
        mPlayer.pause();
    }

    public void resumeChannel() {
        // If no pause time was ever saved, now is used.
        if (mPauseDate == null)
            mPauseDate = Calendar.getInstance().getTime();
        // Resumes by replaying the channel with the value Helpers.getOffset gives for the pause
        // time added to the current offset.
        playChannel(mCurrentChannel, Helpers.getOffset(mPauseDate)
                + mCurrentOffset);

    }

    public void schedulePlayChannel(final Channel channel, Date date) {

        // Local task that plays the channel live at the chosen date and shows its name.
        class ChannelSchedule extends TimerTask {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playChannel(channel, 0);
                        makeToast(channel.getName());
                    }
                });
            }
        }

        ChannelSchedule mChannelSchedule = new ChannelSchedule();
        // Any earlier schedule is cancelled, so only one switch is pending at a time.
        if (mChannelScheduleTimer != null)
            mChannelScheduleTimer.cancel();
        mChannelScheduleTimer = new Timer();
        mChannelScheduleTimer.schedule(mChannelSchedule, date);
        // The flag makes the controls show the schedule button; a long toast confirms channel and
        // time.
        isChannelScheduled = true;
        makeLongToast(getResources().getString(R.string.schedule_watch)
                + " " + channel.getName()
                + " "
                + getResources().getString(R.string.on)
                + " "
                + mScheduleDateFormat.format(date)
        );
    }

    public void makeToast(String string) {
        // The previous toast is cancelled so the new text shows at once instead of waiting in the
        // queue.
        if (mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(getApplicationContext(),
                string, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void makeLongToast(String string) {
        // Same replace-then-show pattern as makeToast, with a long duration.
        if (mLongToast != null)
            mLongToast.cancel();
        mLongToast = Toast.makeText(getApplicationContext(),
                string, Toast.LENGTH_LONG);
        mLongToast.show();
    }

    private void enterChannelNumber(int i) {
        // Keeps the last three digits: typing 1, 2, 3, 4 gives 123 and then 234.
        if (num.length() < 3)
            num = num + i;
        else {
            num = num.substring(1);
            num = num + i;
        }
        makeToast(num);
        String number = num;
        // Leading zeros are stripped but one digit stays: 007 becomes 7 and 000 becomes 0.
        while (number.startsWith("0") && number.length() > 1) {
            number = number.substring(1);
        }
        // Each digit restarts the 1300 ms wait, so a number is used only after typing pauses.
        if (mInputTimer != null)
            mInputTimer.cancel();
        mInputTimer = new Timer();
        class InputWaiter extends TimerTask {
            int mId;

            public InputWaiter(int i) {
                // Channel numbers start at 1, so number 7 selects list index 6.
                mId = i - 1;
            }

            public void run() {
                mActivityTv.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The typed digits are cleared whether or not the number matches a
                        // channel.
                        num = "";
                        // Plays only for numbers 1 to the list size; 0 or a number past the end is
                        // ignored.
                        if (mId + 1 > 0 && mChannels.size() > mId) {
                            makeToast(mChannels.get(mId).getName());
                            playChannel(mChannels.get(mId), 0);
                        }
                    }
                });
            }
        }
        // Parses the stripped number; the timer then runs the task on a background thread, which
        // posts to the UI.
        mInputTimer.schedule(new InputWaiter(Integer.parseInt(number)), 1300);
    }
}
