// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

import java.util.ArrayList;
import java.util.Collection;

/** An ObjectAdapter backed by its own ArrayList. */
public class ArrayObjectAdapter extends ObjectAdapter {
    private final ArrayList<Object> items = new ArrayList<>();

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    public void add(Object item) {
        items.add(item);
        notifyChanged();
    }

    /** Inserts copies of the references in items at index; the caller may change items afterwards. */
    public void addAll(int index, Collection<?> items) {
        this.items.addAll(index, items);
        notifyChanged();
    }

    public void clear() {
        items.clear();
        notifyChanged();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int position) {
        return items.get(position);
    }
}
