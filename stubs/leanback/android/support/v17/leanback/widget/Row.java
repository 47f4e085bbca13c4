// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

/** One row of a browse screen: an id and a header. */
public class Row {
    private final long id;
    private final HeaderItem headerItem;

    /** A row without an id; getId() returns -1. */
    public Row(HeaderItem headerItem) {
        this(-1, headerItem);
    }

    public Row(long id, HeaderItem headerItem) {
        this.id = id;
        this.headerItem = headerItem;
    }

    public final long getId() {
        return id;
    }

    public final HeaderItem getHeaderItem() {
        return headerItem;
    }
}
