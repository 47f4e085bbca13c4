// Part of the stand-in Android system (see Host): Robolectric's Toast.makeText gives a toast without
// a view, but on a device an app targeting SDK 23 (as this one does) gets a text view it can ask
// about (Toast.getView().isShown()). Registered in src/test/resources/robolectric.properties.
package host;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
