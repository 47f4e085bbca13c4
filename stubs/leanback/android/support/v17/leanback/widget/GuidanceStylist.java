// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

import android.graphics.drawable.Drawable;

/** Holder of the Guidance type that a guided step shows beside its actions. */
public class GuidanceStylist {

    /** The text of a guided step; only the title is shown, the other values are not. */
    public static class Guidance {
        private final String title;

        public Guidance(String title, String description, String breadcrumb, Drawable icon) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
