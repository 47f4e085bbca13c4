/*
 * Runs the TV player's control overlay: button clicks, remote key releases and seek bar drags all
 * change a shared time-shift offset in seconds and ask the activity to play the current channel
 * from it. Forward and rewind move mOffset by 20, and the seek bar sets it to mMaxShift minus the
 * progress. The shown time is mCurrentDate minus the offset, paired with an EPG event to fill the
 * title, start, end and progress views. The forward, rewind, key and seek paths call notifyGuiLive
 * on the activity before acting.
 */
package org.selmevan.crashtv.gui.activitytv;

import android.app.Dialog;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.selmevan.crashtv.ActivityTv;
import org.selmevan.crashtv.R;
import org.selmevan.crashtv.objects.EpgEvent;
import org.selmevan.crashtv.utils.Helpers;

/**
 * Listener for playback controls buttons and seek bar
 */

public class ControlsListener implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnKeyListener {
    private final ActivityTv mActivityTv;
    private final Dialog mControlsDialog;
    private final LinearLayout mControlsInfo;
    private final ImageButton mAudioTracksButton;
    private final TextView mEventTitle;
    private final TextView mEventStart;
    private final TextView mEventEnd;
    private final ProgressBar mEventProgress;
    private final ImageButton mPlayPauseButton;
    private final ImageButton mRewindButton;
    private final ImageButton mForwardButton;
    private final SeekBar mSeekBar;

    /**
     * Seconds subtracted from mCurrentDate to get the shown time; the forward and rewind guards
     * keep it within 0 to mMaxShift once it is inside that range.
     */
    private int mOffset;

    private final SimpleDateFormat mDateFormat;
    private final SimpleDateFormat mEpgDateFormat;
    /**
     * Time captured at construction; all offsets are measured back from it, so the shown time does
     * not advance while this listener exists.
     */
    private final Date mCurrentDate;
    /**
     * Largest offset in seconds, and also the seek bar position that stands for offset 0, since
     * progress equals mMaxShift minus the offset.
     */
    private final int mMaxShift;

    public ControlsListener(ActivityTv activityTv, Dialog controlsDialog, LinearLayout controlsInfo, ImageButton audioTracksButton, ImageButton playPauseButton, ImageButton rewindButton, ImageButton forwardButton, TextView eventTitle, TextView eventStart, TextView eventEnd, ProgressBar eventProgress, SeekBar seekBar, int maxShift) {
        mActivityTv = activityTv;
        mControlsDialog = controlsDialog;
        mControlsInfo = controlsInfo;
        mAudioTracksButton = audioTracksButton;
        mEventTitle = eventTitle;
        mEventStart = eventStart;
        mEventEnd = eventEnd;
        mEventProgress = eventProgress;
        mPlayPauseButton = playPauseButton;
        mRewindButton = rewindButton;
        mForwardButton = forwardButton;
        mSeekBar = seekBar;
        mOffset = mActivityTv.getCurrentOffset();
        mDateFormat = new SimpleDateFormat("dd MMMM HH:mm", Locale.getDefault());
        mEpgDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Calendar mCurrentCalendar = Calendar.getInstance();
        mCurrentDate = mCurrentCalendar.getTime();
        mMaxShift = maxShift;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.activity_tv_controls_audiotracks:
                mActivityTv.showAudioTracks();
                break;

            // The controls dialog is dismissed before the EPG is shown.
            case R.id.activity_tv_controls_epg:
                mControlsDialog.dismiss();
                mActivityTv.showEpg();
                break;

            case R.id.activity_tv_controls_forward:
                // Forward needs at least 20 seconds of shift left: an offset of 10 ignores the
                // press, and 100 becomes 80.
                if (mOffset < 20) {
                    break;
                }

                mActivityTv.notifyGuiLive();
                // The labels are filled from the offset before it is reduced, so they show the
                // position where the press began.
                Date mDate = new Date(mCurrentDate.getTime() - mOffset * 1000);
                mEventTitle.setText(mDateFormat.format(mDate));
                EpgEvent mEvent = mActivityTv.getCurrentEpgEvent();

                if (mEvent != null) {
                    mEventTitle.setText(mDateFormat.format(mDate) + ": " + mEvent.getTitle());
                    // calcProgress receives the time elapsed into the event and the event's
                    // length, both in milliseconds.
                    mEventProgress.setProgress(Helpers.calcProgress(mDate.getTime() - mEvent.getStart().getTime(), mEvent.getEnd().getTime() - mEvent.getStart().getTime()));
                    mSeekBar.setProgress(mMaxShift - mOffset);
                }

                mOffset -= 20;

                mActivityTv.playChannel(mActivityTv.getCurrentChannel(), mOffset);
                break;

            case R.id.activity_tv_controls_play:
                ImageButton mButton = (ImageButton) v;

                // Resuming brings back the audio track button, and rewind and forward return only
                // in touch mode; pausing hides all three.
                if (mActivityTv.isPaused()) {
                    mActivityTv.resumeChannel();
                    mButton.setImageDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.icon_pause));
                    mAudioTracksButton.setVisibility(View.VISIBLE);
                    if (v.isInTouchMode()) {
                        mRewindButton.setVisibility(View.VISIBLE);
                        mForwardButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    mActivityTv.pauseChannel();
                    mButton.setImageDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.icon_play));
                    mAudioTracksButton.setVisibility(View.GONE);
                    mRewindButton.setVisibility(View.GONE);
                    mForwardButton.setVisibility(View.GONE);
                }
                break;

            case R.id.activity_tv_controls_rewind:
                // Rewind stops 20 seconds short of mMaxShift so adding 20 cannot pass it: with
                // mMaxShift 3600, an offset of 3590 is ignored and 3580 becomes 3600.
                if (mOffset > (mMaxShift - 20)) {
                    break;
                }

                mActivityTv.notifyGuiLive();
                Date mRewindDate = new Date(mCurrentDate.getTime() - mOffset * 1000);
                mEventTitle.setText(mDateFormat.format(mRewindDate));
                EpgEvent mRewindEvent = mActivityTv.getCurrentEpgEvent();

                if (mRewindEvent != null) {
                    mEventTitle.setText(mDateFormat.format(mRewindDate) + ": " + mRewindEvent.getTitle());
                    mEventProgress.setProgress(Helpers.calcProgress(mRewindDate.getTime() - mRewindEvent.getStart().getTime(), mRewindEvent.getEnd().getTime() - mRewindEvent.getStart().getTime()));
                    mSeekBar.setProgress(mMaxShift - mOffset);
                }

                mOffset += 20;
                mActivityTv.playChannel(mActivityTv.getCurrentChannel(), mOffset);
                break;

            // Hides the schedule button itself and cancels the activity's schedule.
            case R.id.activity_tv_controls_schedule:
                ImageButton mScheduleButton = (ImageButton) v;
                mScheduleButton.setVisibility(View.GONE);
                mActivityTv.cancelSchedule();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key releases are handled; presses return false and are not consumed.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }

        boolean isConsumed = false;
        mActivityTv.notifyGuiLive();

        switch (keyCode) {
            // A left or right release restores the buttons, shows the pause icon and restarts
            // playback from the current offset.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mAudioTracksButton.setVisibility(View.VISIBLE);
                mRewindButton.setVisibility(View.VISIBLE);
                mForwardButton.setVisibility(View.VISIBLE);
                mPlayPauseButton.setImageDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.icon_pause));
                mActivityTv.playChannel(mActivityTv.getCurrentChannel(), mOffset);
                isConsumed = true;
                break;

            case KeyEvent.KEYCODE_ENTER:
            // Enter and centre hide the controls; any other key returns false so default handling
            // runs.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                mActivityTv.hideControls();
                isConsumed = true;
        }

        return isConsumed;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the offset, so the setProgress calls in the forward and rewind
        // paths do not land here.
        if (!fromUser) {
            return;
        }

        mActivityTv.notifyGuiLive();
        // Progress maps inversely to the offset: with mMaxShift 3600 and progress 3000, the offset
        // is 600 and the shown time is ten minutes before mCurrentDate.
        mOffset = mMaxShift - progress;
        Date mDate = new Date(mCurrentDate.getTime() - mOffset * 1000);
        mEventTitle.setText(mDateFormat.format(mDate));
        // The event is looked up for the new offset; if there is none, the whole info block is
        // hidden.
        EpgEvent mEvent = mActivityTv.getEpgEventWithOffset(mOffset);

        if (mEvent != null) {
            mControlsInfo.setVisibility(View.VISIBLE);
            mEventTitle.setText(mDateFormat.format(mDate) + ": " + mEvent.getTitle());
            mEventStart.setText(mEpgDateFormat.format(mEvent.getStart()));
            mEventEnd.setText(mEpgDateFormat.format(mEvent.getEnd()));
            mEventProgress.setProgress(Helpers.calcProgress(mDate.getTime() - mEvent.getStart().getTime(), mEvent.getEnd().getTime() - mEvent.getStart().getTime()));
        } else {
            mControlsInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Playback from the dragged offset starts only when the drag ends, while onProgressChanged
     * updates only the labels.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mAudioTracksButton.setVisibility(View.VISIBLE);
        mPlayPauseButton.setImageDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.icon_pause));
        mActivityTv.playChannel(mActivityTv.getCurrentChannel(), mOffset);
    }
}
