/*
 * Drives the main screen through Robolectric against the host's test server, then checks stored
 * preferences, server requests, dialogs and the intents the app hands on. rows walks the top
 * window's view tree through collectRows into an ordered map from row header to card titles. logIn
 * fills the two credential fields and presses Login, and pickPopupItem answers the popup a card
 * just opened. Tests that need a stored login call loggedIn before launch. The update test serves
 * an edited copy of the data file and restores the usual data in finally, so later tests are not
 * affected.
 */
package org.selmevan.crashtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.selmevan.crashtv.utils.Log;

/**
 * Jobs 1 to 7 and 18 of the main screen.
 */
public class MainScreenTest extends AppTest {

    /**
     * Fills the fields of the activity passed in, not host.top(), so a caller can hand over the
     * activity that launch just returned.
     */
    private void logIn(Activity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.activity_main_login_text)).setText(user);
        ((EditText) activity.findViewById(R.id.activity_main_passwd_text)).setText(password);
        click("Login");
    }

    /** The shown rows, header to card titles, top to bottom. */
    private Map<String, List<String>> rows() {
        // LinkedHashMap keeps the order in which collectRows finds the grids, which is depth-first
        // and so top to bottom; one test compares the key order directly.
        Map<String, List<String>> rows = new LinkedHashMap<>();
        collectRows(host.top().getWindow().getDecorView(), rows);
        return rows;
    }

    /**
     * Each HorizontalGridView is taken as one row's strip of cards. Its parent is the row view,
     * and the row's header is the sibling just before that row in the enclosing list.
     */
    private static void collectRows(View view, Map<String, List<String>> rows) {
        if (view instanceof HorizontalGridView grid) {
            View row = (View) grid.getParent();
            ViewGroup list = (ViewGroup) row.getParent();
            List<String> cards = new ArrayList<>();
            // getChildCount counts only the grid's attached child views, so only cards that have
            // been laid out are listed.
            for (int i = 0; i < grid.getChildCount(); i++) {
                View card = grid.getChildAt(i);
                TextView title = card.findViewById(R.id.activity_main_card_title);
                // Plain cards carry activity_main_card_title; any other card is read through
                // activity_main_options_card_title. A card with neither makes the cast give null,
                // and getText then throws.
                cards.add(String.valueOf((title != null ? title : (TextView) card.findViewById(R.id.activity_main_options_card_title)).getText()));
            }
            // If two rows show the same header, put keeps only the later row's cards.
            rows.put(String.valueOf(((TextView) list.getChildAt(list.indexOfChild(row) - 1)).getText()), cards);
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                collectRows(group.getChildAt(i), rows);
            }
        }
    }

    /** Picks the only item of the popup the card opened, then lets the app rebuild the rows. */
    private void pickPopupItem(String title) {
        // Robolectric's shadow remembers the most recently shown popup, so this must run right
        // after the click or key that opened it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().getItem(0);
        // Only the first item is used, and its title is asserted so that a popup offering the
        // wrong action fails here instead of being clicked.
        assertEquals(host.screen(), title, String.valueOf(item.getTitle()));
        // The listener is called directly rather than through a view click; settle then lets the
        // rebuilt rows appear.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        host.settle();
    }

    /** Settles until the check holds: the host does not wait for the app's background requests. */
    private void settleUntil(BooleanSupplier check) {
        // At most ten settle rounds. If the check never holds, the loop just ends and the caller's
        // own assertion reports the failure.
        for (int i = 0; i < 10 && !check.getAsBoolean(); i++) {
            host.settle();
        }
    }

    @Test
    public void updateYesDownloadsAndOpensTheInstallerAndNoShowsTheMainScreen() throws Exception {
        Path data = Files.createTempFile("data", ".txt");
        // (?m) lets ^ and $ match at each line, so only a line that is exactly "version 72"
        // becomes "version 73". The server then announces a newer version than in the usual data.
        Files.writeString(data, Files.readString(Host.DATA).replaceFirst("(?m)^version 72$", "version 73"));
        Host.startServer(data);
        try {
            String question = host.app.getString(R.string.have_update_message);
            File apk = new File(Environment.getExternalStorageDirectory(), "crashtv.apk");
            loggedIn();
            launch();
            assertFalse(host.screen(), withText(question).isEmpty());

            click("Yes");
            // The app must ask for storage permission first, and nothing may be downloaded until
            // it is granted.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(host.top()).getLastRequestedPermission().requestedPermissions[0]);
            assertFalse("no download before the permission", Host.server().requests().contains("//getupdate"));
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // After granting, the permission result is delivered by hand with request code 0.
            host.top().onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            Predicate<Intent> view = intent -> Intent.ACTION_VIEW.equals(intent.getAction());
            // The download runs in the background, so the test settles until an ACTION_VIEW intent
            // has been handed on.
            settleUntil(() -> host.handedOn.stream().anyMatch(view));
            assertTrue(Host.server().requests().toString(), Host.server().requests().contains("//getupdate"));
            assertTrue(apk.length() > 0);
            Intent installer = host.handedOn.stream().filter(view).findFirst().orElseThrow();
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals(Uri.fromFile(apk), installer.getData());
            assertFalse(host.screen(), withText("News").isEmpty());

            // A second launch answers No: the question must be gone and the News row shown.
            launch();
            click("No");
            assertTrue(withText(question).isEmpty());
            assertFalse(host.screen(), withText("News").isEmpty());
        } finally {
            Host.startServer(Host.DATA);
            Files.delete(data);
        }
    }

    @Test
    public void loginStoresCredentialsAndStartsAgainIntoTheMainScreen() {
        Activity activity = launch();
        assertTrue(host.screen(), activity.findViewById(R.id.activity_main_login_button) != null);

        // A wrong password keeps the login button on the top activity; the right one stores the
        // password and shows the rows.
        logIn(activity, "alice", "wrong");
        assertTrue(host.screen(), host.top().findViewById(R.id.activity_main_login_button) != null);

        logIn(host.top(), "alice", "secret");
        assertEquals("secret", PreferenceManager.getDefaultSharedPreferences(host.app).getString("password", ""));
        assertFalse(withText("News").isEmpty());
    }

    @Test
    public void reservedCharactersInTheCredentialsReachTheServerEncoded() {
        logIn(launch(), "carol", "sun&moon+stars");
        assertEquals(List.of("Short Clip", "Mountain Trip", "Cartoon Hour"), rows().get("Videos"));
        click("Mountain Trip");
        // "&" and "+" must arrive percent-encoded as %26 and %2B. Unencoded, "&" would split the
        // query and "+" would read as a space.
        assertTrue(Host.server().requests().contains("/video?id=2&u=carol&p=sun%26moon%2Bstars"));
        assertTrue(host.screen(), host.top() instanceof ActivityVideo);
    }

    @Test
    public void serverMessagesShowAsDialogs() {
        loggedIn();
        launch();
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : Host.dialogs()) {
            // The first line of each dialog's message is taken as its title, and the order must
            // follow Host.dialogs().
            titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).split("\n")[0]);
        }
        assertEquals(List.of("Welcome", "Maintenance"), titles);
    }

    @Test
    public void rowsShowFavoritesCategoriesVideosAppsAndSystem() {
        loggedIn();
        launch();
        Map<String, List<String>> rows = rows();
        assertEquals(List.of("News", "Movies", "Music", "Videos", "Applications", "System"), new ArrayList<>(rows.keySet()));
        assertEquals(List.of("First News", "World 24 HD"), rows.get("News"));
        assertEquals(List.of("Cinema \"Premiere\"", "Local Films"), rows.get("Movies"));
        assertEquals(List.of("Radio Wave", "Music Box"), rows.get("Music"));
        assertEquals(List.of("Short Clip", "Mountain Trip", "Cartoon Hour"), rows.get("Videos"));
        assertEquals(List.of("Media Center"), rows.get("Applications"));
        assertEquals(List.of("Settings", "Logout"), rows.get("System"));
        for (String card : List.of("First News", "Short Clip")) {
            ImageView logo = clickable(card).findViewById(R.id.activity_main_card_logo);
            assertTrue(card, logo.getDrawable() != null);
        }

        // commit writes synchronously before the relaunch. Marking channel 3 moves it into a
        // Favorites row, which comes first, and takes it out of Movies.
        prefs().edit().putBoolean("favchannel_3", true).commit();
        launch();
        rows = rows();
        assertEquals("Favorites", rows.keySet().iterator().next());
        assertEquals(List.of("Cinema \"Premiere\""), rows.get("Favorites"));
        assertEquals(List.of("Local Films"), rows.get("Movies"));
    }

    @Test
    public void longPressAddsAFavoriteAndMenuKeyRemovesIt() {
        loggedIn();
        launch();
        clickable("First News").performLongClick();
        pickPopupItem("Add to favorites");
        assertTrue(prefs().getBoolean("favchannel_1", false));
        assertEquals(List.of("First News"), rows().get("Favorites"));

        // The card needs focus so that the menu key acts on it.
        assertTrue(clickable("First News").requestFocus());
        host.key(KeyEvent.KEYCODE_MENU);
        pickPopupItem("Remove from favorites");
        assertFalse(prefs().getBoolean("favchannel_1", true));
        assertFalse(rows().containsKey("Favorites"));
        assertEquals(List.of("First News", "World 24 HD"), rows().get("News"));
    }

    @Test
    public void clickingAnAppLaunchesIt() {
        loggedIn();
        launch();
        click("Media Center");
        // The last intent handed on must target the other app's package.
        Intent intent = host.handedOn.get(host.handedOn.size() - 1);
        assertEquals(Host.OTHER_APP, intent.getComponent().getPackageName());
    }

    @Test
    public void logoutClearsCredentialsAndShowsTheLoginScreen() {
        loggedIn();
        launch();
        click("Logout");
        // Logout stores empty strings rather than removing the keys; a removed key would read back
        // as the null default here.
        assertEquals("", prefs().getString("username", null));
        assertEquals("", prefs().getString("password", null));
        assertTrue(host.screen(), host.top().findViewById(R.id.activity_main_login_button) != null);
    }

    @Test
    public void errorReportsReachTheServer() {
        launch();
        // The report the server receives must be the tag, ": " and the message. "&", "%" and
        // quotes must survive the trip, and settleUntil waits for the background send.
        String report = "Test: broken & 100% \"odd\"";
        Log.err("Test", "broken & 100% \"odd\"", host.top());
        settleUntil(() -> Host.server().errorReports().contains(report));
        assertTrue(Host.server().errorReports().toString(), Host.server().errorReports().contains(report));
    }
}
