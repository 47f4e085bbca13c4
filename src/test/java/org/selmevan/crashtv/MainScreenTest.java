package org.selmevan.crashtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;

/**
 * Jobs 2 to 7 of the main screen.
 */
public class MainScreenTest extends AppTest {

    private void logIn(Activity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.activity_main_login_text)).setText(user);
        ((EditText) activity.findViewById(R.id.activity_main_passwd_text)).setText(password);
        click("Login");
    }

    @Test
    public void loginStoresCredentialsAndStartsAgainIntoTheMainScreen() {
        Activity activity = launch();
        assertTrue(host.screen(), activity.findViewById(R.id.activity_main_login_button) != null);

        logIn(activity, "alice", "wrong");
        assertTrue(host.screen(), host.top().findViewById(R.id.activity_main_login_button) != null);

        logIn(host.top(), "alice", "secret");
        assertEquals("secret", PreferenceManager.getDefaultSharedPreferences(host.app).getString("password", ""));
        assertFalse(withText("News").isEmpty());
    }
}
