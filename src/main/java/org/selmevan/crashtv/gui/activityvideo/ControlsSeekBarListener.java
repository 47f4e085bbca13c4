/*
 * Connects the video seek bar to ActivityVideo: a user drag seeks and resumes playback, and key
 * releases on the bar either restore the playing state of the controls or close them.
 */
package org.selmevan.crashtv.gui.activityvideo;

import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.selmevan.crashtv.ActivityVideo;
import org.selmevan.crashtv.R;

public class ControlsSeekBarListener implements SeekBar.OnSeekBarChangeListener, View.OnKeyListener {
    private final ActivityVideo mActivityVideo;
    private final ImageButton mAudioTracksButton;
    private final ImageButton mPlayPauseButton;

    public ControlsSeekBarListener(ActivityVideo activityVideo, ImageButton playPauseButton,
                                   ImageButton audioTracksButton) {
        mActivityVideo = activityVideo;
        mPlayPauseButton = playPauseButton;
        mAudioTracksButton = audioTracksButton;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code arrives with fromUser false and is ignored, so moving the bar to
        // follow playback never triggers a seek.
        if (fromUser) {
            mActivityVideo.notifyGuiLive();
            mActivityVideo.seekTo(progress);
            // A seek always resumes playback, even when the video was paused.
            mActivityVideo.resume();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean mReturn = false;
        // Only key releases are handled; key presses return false, so the SeekBar's own key
        // handling still runs.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            mActivityVideo.notifyGuiLive();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mActivityVideo.notifyGuiLive();
                    // Since a seek resumes playback, the controls return to the playing state: the
                    // audio tracks button is shown and the play button shows the pause icon.
                    mAudioTracksButton.setVisibility(View.VISIBLE);
                    mPlayPauseButton.setImageDrawable(ContextCompat.getDrawable(mActivityVideo, R.drawable.icon_pause));
                    mReturn = true;
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    mActivityVideo.hideControls();
                    mReturn = true;
                    break;
            }
        }
        // True consumes releases of left, right, enter and center; any other key is left to other
        // handlers.
        return mReturn;
    }
}
