// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

import java.util.ArrayList;

/** A list of items with the presenter that draws them; observers hear about every change. */
public abstract class ObjectAdapter {
    private final Presenter presenter;
    private final ArrayList<Runnable> observers = new ArrayList<>();

    protected ObjectAdapter(Presenter presenter) {
        this.presenter = presenter;
    }

    /** The presenter given to the constructor. */
    public final Presenter getPresenter() {
        return presenter;
    }

    public abstract int size();

    public abstract Object get(int position);

    /** Runs observer after each change. */
    public final void registerObserver(Runnable observer) {
        observers.add(observer);
    }

    public final void unregisterObserver(Runnable observer) {
        observers.remove(observer);
    }

    /** Tells every observer that the items changed. */
    protected final void notifyChanged() {
        for (Runnable observer : new ArrayList<>(observers)) {
            observer.run();
        }
    }
}
