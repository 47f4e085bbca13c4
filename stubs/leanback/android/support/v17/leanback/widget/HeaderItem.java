// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

/** The title shown for a row. */
public class HeaderItem {
    private final String name;

    public HeaderItem(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
