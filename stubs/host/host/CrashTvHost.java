// The start command's entry (see README): runs the app on the host the way a user starts it, and
// prints each screen. With -Dlogin=NAME -Dpassword=PASSWORD the login screen is filled in and sent.
package host;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.selmevan.crashtv.R;

@RunWith(RobolectricTestRunner.class)
public class CrashTvHost {

    @Test
    public void run() {
        Host host = new Host();
        host.launch();
        host.settle();
        System.out.print(host.screen());
        Activity activity = host.top();
        String login = System.getProperty("login");
        if (login != null && activity.findViewById(R.id.activity_main_login_button) != null) {
            ((EditText) activity.findViewById(R.id.activity_main_login_text)).setText(login);
            ((EditText) activity.findViewById(R.id.activity_main_passwd_text)).setText(System.getProperty("password", ""));
            activity.findViewById(R.id.activity_main_login_button).performClick();
            host.settle();
            System.out.print(host.screen());
        }
    }
}
