/*
 * Handles clicks on the video control buttons: play toggles between pause and resume, and the
 * audio tracks button asks ActivityVideo to show the track list.
 */
package org.selmevan.crashtv.gui.activityvideo;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;

import org.selmevan.crashtv.ActivityVideo;
import org.selmevan.crashtv.R;

public class ControlsClickListener implements View.OnClickListener {
    private final ActivityVideo mActivityVideo;
    private final ImageButton mAudioTracksButton;

    public ControlsClickListener(ActivityVideo activityVideo, ImageButton audioTracksButton) {
        mActivityVideo = activityVideo;
        mAudioTracksButton = audioTracksButton;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_video_controls_play:
                // The play control must be an ImageButton for this cast to hold.
                ImageButton mButton = (ImageButton) view;
                // The icon shows the action the next click takes: pausing shows the play icon,
                // resuming shows the pause icon, and the audio tracks button is hidden while
                // paused.
                if (mActivityVideo.isPlaying()) {
                    mActivityVideo.pause();
                    mButton.setImageDrawable(ContextCompat.getDrawable(mActivityVideo, R.drawable.icon_play));
                    mAudioTracksButton.setVisibility(View.GONE);
                } else {
                    mActivityVideo.resume();
                    mButton.setImageDrawable(ContextCompat.getDrawable(mActivityVideo, R.drawable.icon_pause));
                    mAudioTracksButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.activity_video_controls_audiotracks:
                mActivityVideo.showAudioTracks();
                break;
        }
    }
}
