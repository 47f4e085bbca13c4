package org.selmevan.crashtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import host.Host;

import java.time.Duration;

import org.junit.Test;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/**
 * Job 17: a video from the main screen plays through LibVLC with its controls and closes at its end or on error.
 */
public class VideoTest extends AppTest {

    /** Clicks the video's card on the main screen and returns the video screen. */
    private Activity openVideo(String title) {
        loggedIn();
        launch();
        click(title);
        Activity video = host.top();
        assertTrue(host.screen(), video instanceof ActivityVideo);
        return video;
    }

    private MediaPlayer player(Activity video) {
        return field(field(video, "mPlayer"), "mMediaPlayer");
    }

    private Dialog lastDialog() {
        return Host.dialogs().get(Host.dialogs().size() - 1);
    }

    @Test
    public void videoPlaysWithControlsAndClosesAtItsEnd() {
        prefs().edit().putString("deinterlacehdmode", "yadif").commit();
        Activity video = openVideo("Mountain Trip");
        LibVLC libVlc = field(field(video, "mPlayer"), "mLibvlc");
        assertTrue(libVlc.getOptions().toString(), libVlc.getOptions().contains("--deinterlace-mode=yadif"));
        Intent intent = video.getIntent();
        assertEquals(2, intent.getIntExtra("playvideo", 0));
        assertEquals("Mountain Trip", intent.getStringExtra("title"));
        assertTrue(Host.server().requests().contains("/video?id=2&u=alice&p=secret"));
        MediaPlayer player = player(video);
        assertTrue(player.isPlaying());

        // Play/pause pauses and resumes.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        Dialog controls = lastDialog();
        View play = controls.findViewById(R.id.activity_video_controls_play);
        play.performClick();
        host.settle();
        assertFalse(player.isPlaying());
        play.performClick();
        host.settle();
        assertTrue(player.isPlaying());

        // A user change of the seek bar seeks to its percentage.
        SeekBar seekBar = controls.findViewById(R.id.activity_video_controls_seekbar);
        for (int i = 0; i < 10; i++) {
            seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        host.settle();
        assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 10);
        assertEquals(seekBar.getProgress() / 100f, player.getPosition(), 0.005f);
        assertTrue(player.isPlaying());

        // The audio tracks are listed and the chosen one is set on the player.
        controls.findViewById(R.id.activity_video_controls_audiotracks).performClick();
        host.settle();
        assertEquals(1, withText("Russian").size());
        ListView list = lastDialog().findViewById(R.id.activity_tv_audiotracks_list);
        View english = withText("English").get(0);
        list.performItemClick(english, 1, 1);
        host.settle();
        assertEquals(2, player.getAudioTrack());

        // At the end of the video the screen closes and the main screen is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        host.settle();
        assertTrue(video.isFinishing() || video.isDestroyed());
        assertTrue(host.screen(), host.top() instanceof ActivityMain);
    }

    @Test
    public void videoThatCannotPlayClosesTheScreen() {
        loggedIn();
        launch();
        prefs().edit().putString("password", "wrong").commit();
        click("Short Clip");
        assertTrue(Host.server().requests().contains("/video?id=1&u=alice&p=wrong"));
        assertTrue(host.screen(), host.top() instanceof ActivityMain);
    }
}
