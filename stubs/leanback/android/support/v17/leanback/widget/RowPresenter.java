// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

/** A presenter for Row items; subclasses implement createRowViewHolder and onBindRowViewHolder. */
public abstract class RowPresenter extends Presenter {

    /** Holds a row's view and, while bound, the row. */
    public static class ViewHolder extends Presenter.ViewHolder {
        private Row row;

        public ViewHolder(View view) {
            super(view);
        }

        /** The bound row, or null when not bound. */
        public final Row getRow() {
            return row;
        }
    }

    /** Creates the view of one row. */
    protected abstract ViewHolder createRowViewHolder(ViewGroup parent);

    /** Called after the row is stored in holder; does nothing here. */
    protected void onBindRowViewHolder(ViewHolder holder, Object item) {
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createRowViewHolder(parent);
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.row = (Row) item;
        onBindRowViewHolder(holder, item);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        ((ViewHolder) viewHolder).row = null;
    }
}
