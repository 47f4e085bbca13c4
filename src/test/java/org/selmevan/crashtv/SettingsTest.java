/*
 * Checks the settings screen opened from the main screen's Settings card. Each guided step stores
 * its choice under a preference key, and the root lists each step as "Title | value". Each step
 * preselects the action matching the stored value, and a missing or unknown value selects the
 * default. openSettings writes the given values after launch but before the click, so Settings
 * reads them when it opens. positionFor stores a value, opens a step, reads its selection and pops
 * back, which lets it be called many times on the same activity.
 */
package org.selmevan.crashtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.view.KeyEvent;

import org.junit.Test;

/**
 * Job 8: the settings steps.
 */
public class SettingsTest extends AppTest {

    /** From the main screen, with the given key/value pairs stored, opens Settings. */
    private Activity openSettings(Object... stored) {
        loggedIn();
        launch();
        // Arguments are key/value pairs; an odd count makes stored[i + 1] throw.
        for (int i = 0; i < stored.length; i += 2) {
            store((String) stored[i], stored[i + 1]);
        }
        click("Settings");
        assertTrue(host.screen(), host.top() instanceof ActivitySettings);
        return host.top();
    }

    private void store(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        // null removes the key so the default applies. Integer and Boolean are stored with their
        // own types and anything else is cast to String, because the app reads each key with a
        // fixed type (for example, source is an int but buffersizehd is a string).
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer number) {
            editor.putInt(key, number);
        } else if (value instanceof Boolean flag) {
            editor.putBoolean(key, flag);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    /** Opens the step from the root with the value stored (null: none), returns its selected position and goes back. */
    private int positionFor(Activity settings, String step, String key, Object value) {
        store(key, value);
        FragmentManager fragments = settings.getFragmentManager();
        clickable(step).performClick();
        // The click only schedules the fragment transaction; running it now puts the step fragment
        // in android.R.id.content before the lookup.
        fragments.executePendingTransactions();
        int position = ((GuidedStepFragment) fragments.findFragmentById(android.R.id.content)).getSelectedActionPosition();
        // Popping back returns to the root, so the next call can click another step there.
        fragments.popBackStackImmediate();
        return position;
    }

    @Test
    public void eachStepStoresItsChoiceAndTheRootShowsItUntilBackLeaves() {
        // Stored source 2 shows as "Local network" and the buffer as its text; Debug, not stored,
        // shows "Disabled".
        Activity settings = openSettings("source", 2, "buffersizehd", "1500");
        assertTrue(host.screen(), host.screen().contains("Source | Local network"));
        assertTrue(host.screen(), host.screen().contains("Buffer (HD) | 1500"));
        assertTrue(host.screen(), host.screen().contains("Debug | Disabled"));

        Object[][] steps = {
            {"Source", "Internet", "source", 1},
            {"Aspect ratio", "4:3", "aspectratio", "4:3"},
            {"Deinterlace (SD)", "yadif", "deinterlacesdmode", "yadif"},
            {"Deinterlace (HD)", "ivtc", "deinterlacehdmode", "ivtc"},
            {"Decoder (SD)", "Software", "decodersd", 2},
            {"Decoder (HD)", "Hardware", "decoderhd", 1},
            {"Buffer (SD)", "2500", "buffersizesd", "2500"},
            {"Buffer (HD)", "50000", "buffersizehd", "50000"},
            {"Debug", "Enabled", "debugmode", true},
            {"Player", "Native", "player", 1},
        };
        // Each row clicks a step and one of its actions, then checks the stored value, typed as
        // the app writes it, and the root line.
        for (Object[] step : steps) {
            click((String) step[0]);
            click((String) step[1]);
            assertEquals((String) step[0], step[3], prefs().getAll().get((String) step[2]));
            assertTrue(host.screen(), host.screen().contains(step[0] + " | " + step[1]));
        }
        // Player is chosen last and set to Native (1); after that these steps must be gone from
        // the root.
        for (String libVlcOnly : new String[] {"Aspect ratio", "Deinterlace (SD)", "Decoder (HD)", "Buffer (SD)", "Debug"}) {
            assertTrue(libVlcOnly, withText(libVlcOnly).isEmpty());
        }

        // Back from the root finishes Settings and returns to the main screen.
        host.key(KeyEvent.KEYCODE_BACK);
        host.settle();
        assertTrue(settings.isDestroyed());
        assertTrue(host.top() instanceof ActivityMain);
    }

    @Test
    public void deinterlaceStepsSelectTheStoredModeAndOffByDefault() {
        Activity settings = openSettings();
        // Each mode's index in this array is the position expected for it.
        String[] modes = {"off", "discard", "blend", "mean", "bob", "linear", "x", "yadif", "yadif2x", "phosphor", "ivtc"};
        for (String step : new String[] {"Deinterlace (SD)", "Deinterlace (HD)"}) {
            String key = step.contains("SD") ? "deinterlacesdmode" : "deinterlacehdmode";
            for (int i = modes.length - 1; i >= 0; i--) {
                assertEquals(step + " " + modes[i], i, positionFor(settings, step, key, modes[i]));
            }
            // "ivtc2" shares a prefix with "ivtc" but must still select off, like a missing key.
            assertEquals(step, 0, positionFor(settings, step, key, "ivtc2"));
            assertEquals(step, 0, positionFor(settings, step, key, null));
        }
    }

    @Test
    public void bufferStepsSelectSizeOver500MinusOneAnd500ByDefault() {
        Activity settings = openSettings();
        for (String step : new String[] {"Buffer (SD)", "Buffer (HD)"}) {
            String key = step.contains("SD") ? "buffersizesd" : "buffersizehd";
            // Position is size / 500 − 1: 1500 gives 2 and 50000 gives 99. Absent selects 0, which
            // is 500.
            assertEquals(step, 2, positionFor(settings, step, key, "1500"));
            assertEquals(step, 99, positionFor(settings, step, key, "50000"));
            assertEquals(step, 0, positionFor(settings, step, key, null));
        }
    }

    @Test
    public void choiceStepsSelectTheStoredChoiceAndTheirDefault() {
        Activity settings = openSettings();
        // debugmode true selects 0 (Enabled), while false or absent selects 1. Aspect ratios other
        // than "4:3", such as "21:9", select 0, like "16:9".
        Object[][] cases = {
            {"Source", "source", 2, 2}, {"Source", "source", 1, 1}, {"Source", "source", null, 0},
            {"Decoder (SD)", "decodersd", 2, 2}, {"Decoder (SD)", "decodersd", null, 0},
            {"Decoder (HD)", "decoderhd", 1, 1}, {"Decoder (HD)", "decoderhd", null, 0},
            {"Debug", "debugmode", true, 0}, {"Debug", "debugmode", false, 1}, {"Debug", "debugmode", null, 1},
            {"Aspect ratio", "aspectratio", "4:3", 1}, {"Aspect ratio", "aspectratio", "16:9", 0},
            {"Aspect ratio", "aspectratio", "21:9", 0}, {"Aspect ratio", "aspectratio", null, 0},
            {"Player", "player", 1, 1}, {"Player", "player", null, 0},
        };
        for (Object[] c : cases) {
            assertEquals(c[0] + " " + c[2], c[3], positionFor(settings, (String) c[0], (String) c[1], c[2]));
        }
    }
}
