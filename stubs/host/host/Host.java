// Stand-in for the Android system around the app, on Robolectric (which is the host here): it
// starts the stand-in IPTV server, launches the manifest's launcher activity, runs the loopers and
// background work, starts the activities the app asks for as the system would, keeps the back
// stack, tells Robolectric's MediaPlayer about the media it is given, and prints what a screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import iptv.IptvServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.selmevan.crashtv.R;

public class Host {
    /** The other launcher app this device has. */
    public static final String OTHER_APP = "org.example.mediacenter";
    public static final Path DATA = Path.of("stubs/server/iptv/data.txt");
    private static IptvServer server;

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents for other apps or the system (an app launch, the package installer). */
    public final List<Intent> handedOn = new ArrayList<>();

    public Host() {
        if (server == null) {
            startServer(DATA);
        }
        ComponentName other = new ComponentName(OTHER_APP, OTHER_APP + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = OTHER_APP;
        info.applicationInfo.nonLocalizedLabel = "Media Center";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
    }

    /** (Re)starts the stand-in server on the port of the app's internet address. */
    public static IptvServer startServer(Path data) {
        if (server != null) {
            server.stop();
        }
        try {
            int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url_internet)).getPort();
            server = IptvServer.start(port, data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    public static IptvServer server() {
        return server;
    }

    /** Robolectric's MediaPlayer plays what the address gives: an error when it can't be read. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3600000, 0);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address(source)).openConnection();
            try (InputStream in = connection.getInputStream()) {
                in.readAllBytes();
            }
        } catch (IOException | RuntimeException e) {
            // 1 ms in: ShadowMediaPlayer only runs events after the start position, never at 0.
            info.scheduleErrorAtOffset(1, 1, -1004);
        }
        return info;
    }

    /** The address a DataSource was made from (it keeps it private and has no toString). */
    private static String address(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the manifest's launcher activity as the device's launcher does. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ComponentName launcher = app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName();
        return start(intent.setComponent(launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Starts an activity of the app on top of the stack, or hands another app's intent on. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            handedOn.add(intent);
            System.out.println("[host] handed on to the system: " + intent);
            return top();
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (type.isInstance(stack.get(i).get())) {
                    while (stack.size() > i) {
                        close(stack.remove(stack.size() - 1));
                    }
                    break;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        if (below != null) {
            below.stop();
        }
        return controller.get();
    }

    private static void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper, the background tasks and the activities the app starts or finishes,
     * until nothing has happened for half a second (at most 20 s).
     */
    public void settle() {
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            boolean busy = false;
            if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                start(next);
                busy = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    close(stack.remove(i));
                    if (wasTop && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    busy = true;
                }
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** A key press and release on the top activity, as a remote control sends it. */
    public void key(int keyCode) {
        Activity activity = top();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The showing dialogs, newest last. */
    public static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** What the screen shows: the top activity's visible texts, then its dialogs, popup and toast. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        if (activity != null) {
            out.append("== ").append(activity.getClass().getSimpleName()).append('\n');
            texts(activity.getWindow().getDecorView(), out);
        }
        for (Dialog dialog : dialogs()) {
            out.append("== dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            out.append("== popup menu\n");
            for (int i = 0; i < popup.getMenu().size(); i++) {
                out.append(popup.getMenu().getItem(i).getTitle()).append('\n');
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    /** Visible texts; those inside a horizontal row go on one line. */
    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                out.append(text.toString().replace('\n', ' ')).append('\n');
            }
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            out.append('[').append(view.getContentDescription()).append("]\n");
        } else if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL) {
            StringBuilder row = new StringBuilder();
            texts((ViewGroup) view, row);
            String line = row.toString().trim().replace("\n", " | ");
            if (!line.isEmpty()) {
                out.append(line).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            texts((ViewGroup) view, out);
        }
    }

    private static void texts(ViewGroup group, StringBuilder out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            texts(group.getChildAt(i), out);
        }
    }
}
