// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

/** A row whose items come from an adapter and are shown side by side. */
public class ListRow extends Row {
    private final ObjectAdapter adapter;

    public ListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header);
        this.adapter = adapter;
    }

    public ListRow(long id, HeaderItem header, ObjectAdapter adapter) {
        super(id, header);
        this.adapter = adapter;
    }

    public final ObjectAdapter getAdapter() {
        return adapter;
    }
}
