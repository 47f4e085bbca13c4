/*
 * Plays channels opened from the main screen. It checks what the player asks the test server for,
 * how libVLC or the platform MediaPlayer is set up, and how keys, touches and the controls dialog
 * change the stream. mark records the request count before an action, and streamsSince keeps only
 * the later /channel and /stream requests, so each check sees just that action's effect. Player
 * internals are read through field. Time is moved two ways: idle advances the main looper's clock
 * for delayed posts, while pause sleeps real time and then settles.
 */
package org.selmevan.crashtv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import host.Host;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Jobs 9 to 12 and 16: watching a channel opened from the main screen.
 */
public class TvTest extends AppTest {
    /**
     * The request that the First News card (channel 1) makes with the credentials loggedIn stores.
     */
    private static final String FIRST_NEWS = "/channel?id=1&u=alice&p=secret";

    /** The logged-in main screen, its server messages read and closed. */
    private void mainScreen() {
        loggedIn();
        launch();
        // Closes the server's message dialogs one by one until no OK button remains.
        while (!withText("OK").isEmpty()) {
            click("OK");
        }
    }

    /** Clicks the channel's card, which starts ActivityTv with the app's intent. */
    private ActivityTv watch(String title) {
        click(title);
        return (ActivityTv) host.top();
    }

    private int mark() {
        // Used as a start index into the server's request list by streamsSince.
        return host.server().requests().size();
    }

    /** Requests for channel streams since the mark. */
    private List<String> streamsSince(int mark) {
        // A snapshot is taken before subList. matches needs the whole request to fit, so only
        // paths starting "/channel?" or "/stream?" are kept.
        List<String> all = List.copyOf(host.server().requests());
        return all.subList(mark, all.size()).stream().filter(r -> r.matches("/(channel|stream)\\?.*")).toList();
    }

    private static MediaPlayer vlc(ActivityTv tv) {
        // Two reflective steps: the activity's mPlayer, then that player's mMediaPlayer, cast by
        // the assignment's type.
        Object player = field(tv, "mPlayer");
        return field(player, "mMediaPlayer");
    }

    private static Dialog controls() {
        // The controls are the dialog holding the play button; if none is shown, the
        // AssertionError fails the test.
        for (Dialog dialog : Host.dialogs()) {
            if (dialog.findViewById(R.id.activity_tv_controls_play) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no controls shown");
    }

    private static void touch(View view, int action, float x) {
        // Down time and event time are 0 and y is fixed at 300, so only x differs between events,
        // giving horizontal swipes.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 300, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Clicks a track in the shown list of audio tracks. */
    private void choose(String track) {
        View item = withText(track).get(0);
        // The item's parent is taken as the ListView, and its position comes from that list.
        ListView list = (ListView) item.getParent();
        list.performItemClick(item, list.getPositionForView(item), 0);
        host.settle();
    }

    private String address(String request) {
        // Drops the request's leading "/" and appends the rest to the app's internet server
        // address, giving the full URI the player is handed.
        return host.app.getString(R.string.server_url_internet) + request.substring(1);
    }

    private void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
        host.settle();
    }

    @Test
    public void sdChannelPlaysThroughLibVlcWithTheStoredOptionsAndDecoder() {
        // Stored SD choices: a 1500 buffer, yadif deinterlacing, 4:3 and decoder 2, which is
        // Software in the settings.
        prefs().edit().putString("buffersizesd", "1500").putString("deinterlacesdmode", "yadif")
                .putString("aspectratio", "4:3").putInt("decodersd", 2).commit();
        mainScreen();
        int mark = mark();
        ActivityTv tv = watch("First News");

        assertTrue(streamsSince(mark).toString(), streamsSince(mark).contains(FIRST_NEWS));
        LibVLC libVlc = field(field(tv, "mPlayer"), "mLibvlc");
        // The buffer becomes both network and live caching, and the deinterlace mode also turns on
        // the deinterlace video filter.
        assertTrue(libVlc.getOptions().toString(), libVlc.getOptions().containsAll(List.of("--network-caching=1500",
                "--live-caching=1500", "--video-filter=deinterlace", "--deinterlace-mode=yadif")));
        MediaPlayer vlc = vlc(tv);
        assertTrue(vlc.isPlaying());
        assertEquals("4:3", vlc.getAspectRatio());
        assertEquals(address(FIRST_NEWS), vlc.getMedia().getUri().toString());
        assertFalse(vlc.getMedia().isHWDecoderEnabled());
        assertTrue(vlc.getMedia().isHWDecoderForced());
    }

    @Test
    public void channelWithoutShiftAsksForItsAddressAndTheNativePlayerPlaysItAndKeepsItsAudio() {
        // Player 1 is the native player.
        prefs().edit().putInt("player", 1).commit();
        mainScreen();
        int mark = mark();
        ActivityTv tv = watch("Local Films");

        List<String> asked = streamsSince(mark);
        // The channel address is requested first, and the native player is then given the /stream
        // address for the same id.
        assertEquals(asked.toString(), "/channel?id=4&u=alice&p=secret", asked.get(0));
        android.media.MediaPlayer player = field(field(tv, "mPlayer"), "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(address("/stream?id=4&u=alice&p=secret")),
                shadowOf(player).getDataSource());

        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        click("Audio");
        choose("No audio");
        // "No audio" is stored as -1 under atrack plus the channel id.
        assertEquals(-1, prefs().getInt("atrack-4", 0));
    }

    @Test
    public void playbackErrorShowsAToastAndRetriesAfterFiveSecondsWithEitherPlayer() {
        mainScreen();
        // A wrong stored password is used so that playback fails.
        prefs().edit().putString("password", "wrong").commit();
        watch("First News");
        assertErrorToastAndRetryAfterFiveSeconds("Playback problem: Encountered Error");

        host.key(KeyEvent.KEYCODE_BACK);
        host.settle();
        prefs().edit().putInt("player", 1).commit();
        watch("First News");
        assertErrorToastAndRetryAfterFiveSeconds("Playback problem");

        host.key(KeyEvent.KEYCODE_BACK);
        host.settle();
        ShadowToast.reset();
        // Setting this data source makes the shadow player throw, so opening fails at once and the
        // toast still appears.
        ShadowMediaPlayer.addException(DataSource.toDataSource(address("/channel?id=1&u=alice&p=wrong")), new IOException("unreadable"));
        watch("First News");
        assertEquals("a stream that cannot be opened", "Playback problem", ShadowToast.getTextOfLatestToast());
    }

    private void assertErrorToastAndRetryAfterFiveSeconds(String toast) {
        // Timeline: the toast is shown after 1 s, there is no retry at 4 s and there is one by 5.1
        // s, so the retry delay lies between 4 and 5.1 s.
        String retry = "/channel?id=1&u=alice&p=wrong";
        int mark = mark();
        idle(1000);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        idle(3000);
        assertFalse(streamsSince(mark).contains(retry));
        idle(1100);
        assertTrue(streamsSince(mark).toString(), streamsSince(mark).contains(retry));
    }

    /** Lets the main looper's clock run on (delayed posts), then settles. */
    private void idle(long millis) {
        // idleFor moves the looper's clock on and runs posts falling due within that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void upDownAndNumberKeysSwitchChannelAfterTheirDelay() throws InterruptedException {
        mainScreen();
        watch("First News");
        int mark = mark();
        // The toast names the next channel at once. There is no request after 1 s of real time but
        // there is one after 1.6 s, so the switch waits between 1 and 1.6 s.
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("World 24 HD", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(), streamsSince(mark));
        pause(600);
        assertTrue(streamsSince(mark).toString(), streamsSince(mark).contains("/channel?id=2&u=alice&p=secret"));

        mark = mark();
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Two quick presses end on Music Box (id 6). First News is never requested, so the channel
        // passed over in between is skipped.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Music Box", ShadowToast.getTextOfLatestToast());
        pause(1600);
        assertEquals("/channel?id=6&u=alice&p=secret", streamsSince(mark).get(0));
        assertFalse(streamsSince(mark).contains(FIRST_NEWS));

        mark = mark();
        // The digit stays as the toast for at least 0.8 s, then the toast names channel 3 and its
        // stream is requested.
        host.key(KeyEvent.KEYCODE_3);
        assertEquals("3", ShadowToast.getTextOfLatestToast());
        Thread.sleep(800);
        shadowOf(getMainLooper()).idle();
        assertEquals("3", ShadowToast.getTextOfLatestToast());
        pause(600);
        assertEquals("Cinema \"Premiere\"", ShadowToast.getTextOfLatestToast());
        assertEquals("/channel?id=3&u=alice&p=secret", streamsSince(mark).get(0));
    }

    @Test
    public void comingBackToTheScreenPlaysTheChannelAgain() {
        mainScreen();
        ActivityTv tv = watch("First News");
        Media played = vlc(tv).getMedia();
        // Starting another activity over the player stops playback. Finishing it brings the player
        // back, requests the channel again and releases the media that was replaced.
        host.start(new Intent(host.app, ActivitySettings.class));
        assertFalse(vlc(tv).isPlaying());
        int mark = mark();
        host.top().finish();
        host.settle();
        assertTrue(streamsSince(mark).toString(), streamsSince(mark).contains(FIRST_NEWS));
        assertTrue(vlc(tv).isPlaying());
        assertTrue("the replaced media is released", AppTest.<Boolean>field(played, "released"));
    }

    @Test
    public void leavingTheScreenDropsAPendingChannelSwitch() throws InterruptedException {
        mainScreen();
        watch("First News");
        int mark = mark();
        host.key(KeyEvent.KEYCODE_3);
        // Back is pressed before the digit's delay ends, and even 1.5 s later nothing is
        // requested.
        host.key(KeyEvent.KEYCODE_BACK);
        host.settle();
        pause(1500);
        assertTrue(host.top() instanceof ActivityMain);
        assertEquals(List.of(), streamsSince(mark));
    }

    @Test
    public void controlsShowTheProgrammePlayPauseShiftAndHideWhenIdle() throws InterruptedException {
        mainScreen();
        ActivityTv tv = watch("First News");
        // Programmes come in 30-minute slots: start is now rounded down to a slot and the title
        // cycles by now / slot % 3. For example, at 10:40 the controls show 10:30 to 11:00 and
        // progress 33, with one point of tolerance.
        long slot = 30 * 60_000L;
        long now = System.currentTimeMillis();
        long start = now / slot * slot;
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);

        Dialog controls = controls();
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm", Locale.getDefault());
        assertEquals(List.of("Morning News", "Weather", "Sport Review").get((int) (now / slot % 3)),
                ((TextView) controls.findViewById(R.id.activity_tv_controls_event_title)).getText().toString());
        assertEquals(hours.format(new Date(start)),
                ((TextView) controls.findViewById(R.id.activity_tv_controls_start)).getText().toString());
        assertEquals(hours.format(new Date(start + slot)),
                ((TextView) controls.findViewById(R.id.activity_tv_controls_end)).getText().toString());
        int progress = ((ProgressBar) controls.findViewById(R.id.activity_tv_controls_progress)).getProgress();
        assertEquals((now - start) * 100 / slot, progress, 1);

        int mark = mark();
        click("Rewind");
        assertTrue(streamsSince(mark).get(0), streamsSince(mark).get(0).matches(
                "/channel\\?id=1&u=alice&p=secret&offset=20&s=[0-9a-f]{32}"));
        mark = mark();
        click("Forward");
        assertEquals(FIRST_NEWS, streamsSince(mark).get(0));

        click("Play/Pause");
        assertFalse(vlc(tv).isPlaying());
        Thread.sleep(1000);
        mark = mark();
        click("Play/Pause");
        assertTrue(vlc(tv).isPlaying());
        assertTrue(streamsSince(mark).toString(), streamsSince(mark).get(0).matches(
                "/channel\\?id=1&u=alice&p=secret&offset=[1-9]\\d*&s=[0-9a-f]{32}"));

        assertTrue(controls.isShowing());
        // The controls hide when left alone; 21 s of real time is enough.
        pause(21000);
        assertFalse(controls.isShowing());
    }

    @Test
    public void chosenAudioTrackIsUsedAndRememberedForTheChannel() {
        mainScreen();
        ActivityTv tv = watch("First News");
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        click("Audio");
        // Russian is listed once. English is track 2, which is stored under atrack-1 and used
        // again when the channel reopens.
        assertEquals(1, withText("Russian").size());
        choose("English");
        assertEquals(2, vlc(tv).getAudioTrack());
        assertEquals(2, prefs().getInt("atrack-1", 0));

        host.key(KeyEvent.KEYCODE_BACK);
        host.settle();
        tv = watch("First News");
        assertEquals(2, vlc(tv).getAudioTrack());
    }

    @Test
    public void swipeOnThePictureShiftsTimeAndATapOpensTheControls() {
        mainScreen();
        ActivityTv tv = watch("First News");
        View surface = tv.findViewById(R.id.activity_tv_videosurface);

        int mark = mark();
        touch(surface, MotionEvent.ACTION_DOWN, 600);
        touch(surface, MotionEvent.ACTION_MOVE, 300);
        // A 300 px swipe to the left shifts back 100 s, that is 3 px per second. The shift only
        // shows as a toast until the finger lifts.
        assertEquals("-0:01:40", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), streamsSince(mark));
        touch(surface, MotionEvent.ACTION_UP, 300);
        host.settle();
        assertTrue(streamsSince(mark).get(0), streamsSince(mark).get(0).matches(
                "/channel\\?id=1&u=alice&p=secret&offset=100&s=[0-9a-f]{32}"));

        mark = mark();
        touch(surface, MotionEvent.ACTION_DOWN, 300);
        touch(surface, MotionEvent.ACTION_MOVE, 450);
        assertEquals("+0:00:50", ShadowToast.getTextOfLatestToast());
        touch(surface, MotionEvent.ACTION_UP, 450);
        host.settle();
        // 150 px to the right moves 50 s toward live, taking offset from 100 to 50, so offset
        // counts seconds behind live.
        assertTrue(streamsSince(mark).get(0), streamsSince(mark).get(0).contains("&offset=50&s="));

        mark = mark();
        touch(surface, MotionEvent.ACTION_DOWN, 300);
        // A touch with no move opens the controls and requests nothing.
        touch(surface, MotionEvent.ACTION_UP, 300);
        host.settle();
        assertTrue(controls().isShowing());
        assertEquals(List.of(), streamsSince(mark));
    }

    @Test
    public void timeShiftStepsStayWithinTheShift() {
        mainScreen();
        watch("First News");
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        int mark = mark();
        click("Forward");
        // At live there is nothing ahead, so Forward sends no request.
        assertEquals("forward at live", List.of(), streamsSince(mark));

        SeekBar seekBar = controls().findViewById(R.id.activity_tv_controls_seekbar);
        // 241 left steps of 30 s would reach 7230 s, but the request on key up stops at 7200.
        for (int i = 0; i <= 7200 / 30; i++) {
            seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        host.settle();
        assertTrue(streamsSince(mark).toString(), streamsSince(mark).get(0).contains("&offset=7200&s="));

        mark = mark();
        click("Rewind");
        assertEquals("rewind at the deepest shift", List.of(), streamsSince(mark));
        click("Forward");
        // At the 7200 s limit Rewind does nothing, while Forward steps 20 s toward live, to 7180.
        assertTrue(streamsSince(mark).toString(), streamsSince(mark).get(0).contains("&offset=7180&s="));
    }
}
