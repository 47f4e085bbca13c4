/*
 * Drives the TV screen's programme guide as a user would and checks rows, card types, playback
 * requests, scheduled switches, title search and the EPG download against the requests
 * Host.server() records. watch logs in, launches, opens a channel and waits for the EPG, and guide
 * opens the dialog with the Menu key. The card helpers walk the dialog's views and read each
 * card's EpgEvent from its tag. Several tests push their own EPG through
 * ActivityTv.onEpgDownloadComplete to place programmes at exact times relative to now.
 */
package org.selmevan.crashtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import host.Host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.selmevan.crashtv.objects.Channel;
import org.selmevan.crashtv.objects.EpgEvent;

/**
 * Jobs 13 to 15: the programme guide (EPG), its search and its download; the typing of programmes.
 */
public class GuideTest extends AppTest {
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60_000;
    /**
     * Channel names, in the order their guide rows are expected to appear.
     */
    private static final String[] CHANNELS = {"First News", "World 24 HD", "Cinema \"Premiere\"", "Local Films", "Radio Wave", "Music Box"};
    /**
     * Set by watch to the TV screen opened from the channel card.
     */
    private ActivityTv tv;
    /** The number of server requests before the app started. */
    private int before;

    /** From the main screen, as a user does: a channel card opens the TV screen; waits for the EPG. */
    private void watch(String channel) {
        loggedIn();
        before = requests();
        launch();
        click(channel);
        tv = (ActivityTv) host.top();
        // Settles up to 20 times until channel 1 has programmes, so the tests start with the EPG
        // loaded.
        for (int i = 0; i < 20 && tv.getEpgEvents(tv.getChannelById(1)).isEmpty(); i++) {
            host.settle();
        }
    }

    /** The Menu key shows the guide; returns its dialog. */
    private Dialog guide() {
        host.key(KeyEvent.KEYCODE_MENU);
        host.settle();
        List<Dialog> dialogs = Host.dialogs();
        // The newest dialog is taken to be the guide that Menu just opened.
        return dialogs.get(dialogs.size() - 1);
    }

    /** The shown programme cards of a channel (all channels for 0), left to right. */
    private List<View> cards(Dialog dialog, int channelId) {
        List<View> found = new ArrayList<>();
        collectCards(dialog.getWindow().getDecorView(), channelId, found);
        return found;
    }

    private static void collectCards(View view, int channelId, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        // A matched card's subtree is not searched further, and a channel id of 0 matches every
        // card.
        if (view.getId() == R.id.activity_tv_epg_card_view && (channelId == 0 || event(view).getChannelId() == channelId)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCards(((ViewGroup) view).getChildAt(i), channelId, found);
            }
        }
    }

    private static EpgEvent event(View card) {
        // Each card carries its EpgEvent as its view tag.
        return (EpgEvent) card.getTag();
    }

    private View card(Dialog dialog, int channelId, int type) {
        for (View card : cards(dialog, channelId)) {
            if (event(card).getEventType() == type) {
                return card;
            }
        }
        throw new AssertionError("no card of type " + type + " for channel " + channelId + "\n" + host.screen());
    }

    private List<Integer> types(Dialog dialog, int channelId) {
        List<Integer> types = new ArrayList<>();
        for (View card : cards(dialog, channelId)) {
            // Keeps only the first appearance of each type, so the result is ordered left to right
            // with no repeats, for example [0, 2, 3].
            if (!types.contains(event(card).getEventType())) {
                types.add(event(card).getEventType());
            }
        }
        return types;
    }

    /** Clicks a card as the remote's OK does (the card's frame reports it to the fragment). */
    private static void press(View card) {
        ((View) card.getParent()).performClick();
    }

    /** The first server request from index `from` on that starts with prefix, waiting up to 5 s. */
    private String request(String prefix, int from) {
        // Each of the 10 rounds rescans from the given index and settles between rounds, because
        // requests can arrive from other threads.
        for (int i = 0; i < 10; i++) {
            List<String> requests = Host.server().requests();
            // Starting at the given index ignores requests made before the action under test.
            for (String request : requests.subList(from, requests.size())) {
                if (request.startsWith(prefix)) {
                    return request;
                }
            }
            host.settle();
        }
        throw new AssertionError("no request " + prefix + " in " + Host.server().requests());
    }

    private boolean requested(String prefix, int from) {
        List<String> requests = Host.server().requests();
        return requests.subList(from, requests.size()).stream().anyMatch(r -> r.startsWith(prefix));
    }

    private static int requests() {
        return Host.server().requests().size();
    }

    private static void sleepUntil(long time) {
        try {
            // Math.max keeps the argument at zero or above when the time has already passed, since
            // Thread.sleep rejects negative values.
            Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> headers() {
        List<String> shown = new ArrayList<>();
        for (String channel : CHANNELS) {
            // A channel counts as shown when any visible view carries its exact name.
            if (!withText(channel).isEmpty()) {
                shown.add(channel);
            }
        }
        return shown;
    }

    @Test
    public void guideRowsMarkProgrammesAndAPastOrCurrentOnePlaysAndClosesTheGuide() {
        watch("First News");
        Dialog guide = guide();
        assertEquals(List.of(CHANNELS), headers());
        // Channel 1 has shift, so its past programmes are type 0 and its current one is type 2.
        // Channel 2 has no shift, so it shows only its current (type 1) and next (type 3)
        // programmes.
        assertEquals(List.of(0, 2, 3), types(guide, 1));
        assertEquals(List.of(1, 3), types(guide, 2));

        View past = card(guide, 1, 0);
        long start = event(past).getStart().getTime();
        int from = requests();
        press(past);
        host.settle();
        // Playing a past programme sends an offset of the seconds since its start.
        String played = request("/channel?id=1&u=alice&p=secret&offset=", from);
        long offset = Long.parseLong(played.replaceAll(".*offset=(\\d+).*", "$1"));
        // Allows 5 seconds of slack between the press and this check.
        assertEquals((System.currentTimeMillis() - start) / 1000.0, offset, 5);
        assertFalse(guide.isShowing());

        guide = guide();
        assertTrue(guide.isShowing());
        from = requests();
        press(card(guide, 2, 1));
        host.settle();
        // A current programme on a channel without shift plays live, so the request has no offset.
        assertEquals("/channel?id=2&u=alice&p=secret", request("/channel?id=2", from));
        assertFalse(guide.isShowing());
    }

    @Test
    public void upcomingProgrammeSchedulesTheSwitchAndTheControlsScheduleButtonCancelsIt() {
        watch("First News");
        // World 24 HD's programmes: one now, "Soon" in 3 s (scheduled, then cancelled), "Later" in 7 s.
        long now = System.currentTimeMillis();
        SparseArray<ArrayList<EpgEvent>> epg = new SparseArray<>();
        epg.put(102, new ArrayList<>(List.of(
                new EpgEvent(102, new Date(now - 10 * MIN), new Date(now + 3000), "Report", "d"),
                new EpgEvent(102, new Date(now + 3000), new Date(now + 7000), "Soon", "d"),
                new EpgEvent(102, new Date(now + 7000), new Date(now + 30 * MIN), "Later", "d"))));
        // Replaces the downloaded EPG with programmes timed to the second.
        tv.onEpgDownloadComplete(epg);
        Dialog guide = guide();
        // With the guide open, the centre key brings up no Schedule button.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(withText("Schedule").isEmpty());

        int from = requests();
        // Pressing Soon schedules the switch and keeps the guide open, with a long toast naming
        // the channel.
        press(cards(guide, 2).get(1));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Scheduled World 24 HD on "));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertTrue(guide.isShowing());
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // With a switch scheduled, the centre key shows the Schedule button, and clicking it
        // cancels the switch and hides the button.
        clickable("Schedule").performClick();
        assertTrue(withText("Schedule").isEmpty());
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(withText("Schedule").isEmpty());
        // Half a second after Soon's start, the absence of a request for channel 2 shows that the
        // cancel held.
        sleepUntil(now + 3500);
        host.settle();
        assertFalse(Host.server().requests().toString(), requested("/channel?id=2", from));

        // Scheduling Later and waiting past its start: the switch requests channel 2 live and
        // shows the channel name in a toast.
        press(cards(guide, 2).get(2));
        sleepUntil(now + 7500);
        assertEquals("/channel?id=2&u=alice&p=secret", request("/channel?id=2", from));
        assertEquals("World 24 HD", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFiltersProgrammesByTitleAfterTwoSecondsAndEmptyTextBringsAllBack() throws InterruptedException {
        watch("First News");
        Dialog guide = guide();
        click("Search");
        List<Dialog> dialogs = Host.dialogs();
        EditText input = dialogs.get(dialogs.size() - 1).findViewById(R.id.activity_tv_epg_search_input);

        input.setText("weather");
        host.settle();
        // Right after typing, every row still shows, because the filter waits before applying.
        assertEquals(List.of(CHANNELS), headers());
        // 2.3 s covers the two-second delay with some margin.
        Thread.sleep(2300);
        host.settle();
        assertEquals(List.of("First News"), headers());
        List<View> cards = cards(guide, 0);
        assertFalse(cards.isEmpty());
        for (View card : cards) {
            // Typing weather matched the title Weather, so the match ignores case.
            assertEquals("Weather", event(card).getTitle());
        }

        input.setText("");
        Thread.sleep(2300);
        host.settle();
        assertEquals(List.of(CHANNELS), headers());

        // Leaving the TV screen while a search waits does not break the search's thread.
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        // Records failures from any thread, since the delayed search work runs off the test
        // thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
        try {
            input.setText("news");
            // Back leaves the TV screen while the search is still waiting.
            host.key(KeyEvent.KEYCODE_BACK);
            host.settle();
            Thread.sleep(2300);
            host.settle();
            assertEquals(List.of(), failures);
        } finally {
            // Clears the handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void gzipEpgIsDownloadedAtStartAndItsProgrammesFillTheRows() {
        watch("Music Box");
        // Searches from the index taken before launch, because the EPG is requested at startup.
        assertEquals("/epg", request("/epg", before));
        Map<Integer, List<String>> cycles = Map.of( // channel id: its programmes ("null" gives "")
                1, List.of("Morning News", "Weather", "Sport Review"),
                2, List.of("World Report", ""),
                3, List.of("Feature Film", "Behind the Scenes"),
                5, List.of("Top Hits"),
                6, List.of("Clip Parade", "Live Concert"));
        // The server cycles each EPG id's programmes through 30-minute slots counted from the epoch,
        // so each card's title follows from its start (read from the server's times).
        Dialog guide = guide();
        cycles.forEach((channel, titles) -> {
            List<View> cards = cards(guide, channel);
            // At least six cards, three hours of 30-minute slots, for each checked channel.
            assertTrue(host.screen(), cards.size() >= 6);
            for (View card : cards) {
                // A start 90 minutes after the epoch is slot 3; with three titles, 3 % 3 = 0 picks
                // the first title.
                long slot = event(card).getStart().getTime() / (30 * MIN);
                assertEquals(titles.get((int) (slot % titles.size())), event(card).getTitle());
            }
        });
    }

    /** Types: 0 past (shift), 1 current (no shift), 2 current (shift), 3 next, 4 past and playing. */
    @Test
    public void programmesAreTypedByShiftAndPlayingOffset() {
        watch("First News");
        long now = System.currentTimeMillis();
        SparseArray<ArrayList<EpgEvent>> epg = new SparseArray<>();
        for (int id : new int[] {101, 102, 103}) {
            ArrayList<EpgEvent> events = new ArrayList<>();
            // Offsets in minutes from now: three finished programmes, one running from 10 minutes
            // ago for 30 minutes, and one next.
            for (long[] at : new long[][] {{-150, -120}, {-90, -60}, {-60, -30}, {-10, 20}, {20, 50}}) {
                events.add(new EpgEvent(id, new Date(now + at[0] * MIN), new Date(now + at[1] * MIN), "p" + at[0], "d"));
            }
            epg.put(id, events);
        }
        tv.onEpgDownloadComplete(epg);
        Channel shift = tv.getChannelById(1);
        Channel live = tv.getChannelById(2);
        Channel other = tv.getChannelById(3);

        // The running programme is 10 of its 30 minutes in, giving progress 33 after integer
        // division. p-150, which ended 120 minutes ago, is not listed for this channel.
        assertEquals("[p-90 0 0, p-60 0 0, p-10 2 33, p20 3 0]", typed(tv.getEpgEvents(shift)));
        // Without shift, only the current and next programmes are listed.
        assertEquals("[p-10 1 33, p20 3 0]", typed(tv.getEpgEvents(live)));

        // 45 minutes back falls inside p-60, which ran from 60 to 30 minutes ago, so it becomes
        // type 4 with progress 50 (15 of its 30 minutes).
        tv.playChannel(shift, 45 * 60);
        assertEquals("[p-90 0 0, p-60 4 50, p-10 2 33, p20 3 0]", typed(tv.getEpgEvents(shift)));
        // The played offset types only the playing channel's programmes; this other channel also
        // lists p-150.
        assertEquals("[p-150 0 0, p-90 0 0, p-60 0 0, p-10 2 33, p20 3 0]", typed(tv.getEpgEvents(other)));

        tv.playChannel(shift, 0);
        // Offset 0 plays live, so no programme is typed as past and playing.
        assertEquals("[p-90 0 0, p-60 0 0, p-10 2 33, p20 3 0]", typed(tv.getEpgEvents(shift)));
    }

    private static String typed(List<EpgEvent> events) {
        List<String> out = new ArrayList<>();
        for (EpgEvent event : events) {
            // Formats each event as title, type and progress, separated by spaces.
            out.add(event.getTitle() + " " + event.getEventType() + " " + event.getProgress());
        }
        return out.toString();
    }
}
