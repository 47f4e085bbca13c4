package org.selmevan.crashtv;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import host.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app on the host as a user does; shared by the job tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    /** The app's default preferences. */
    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /** Stores the sample user's credentials, as a finished login does. */
    protected void loggedIn() {
        prefs().edit().putString("username", "alice").putString("password", "secret").commit();
    }

    /** Launches the app and waits for its screen. */
    protected Activity launch() {
        host.launch();
        host.settle();
        return host.top();
    }

    /** The visible views, in the top activity and its showing dialogs, whose text is the given one. */
    protected List<View> withText(String text) {
        List<View> found = new ArrayList<>();
        List<View> roots = new ArrayList<>();
        roots.add(host.top().getWindow().getDecorView());
        for (android.app.Dialog dialog : Host.dialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        for (View root : roots) {
            collect(root, text, found);
        }
        return found;
    }

    private static void collect(View view, String text, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The nearest view that holds the text and reacts to a click: a card, a row or a button. */
    protected View clickable(String text) {
        List<View> found = withText(text);
        if (found.isEmpty()) {
            throw new AssertionError("not shown: " + text + "\n" + host.screen());
        }
        View view = found.get(0);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Clicks what shows the text, then lets the app settle. */
    protected void click(String text) {
        clickable(text).performClick();
        host.settle();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            T value = (T) field.get(owner);
            assertNotNull(name, value);
            return value;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
