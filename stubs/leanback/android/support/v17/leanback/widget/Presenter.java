// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

/** Creates and fills the view for one item of an adapter. */
public abstract class Presenter {

    /** Holds the view a presenter created. */
    public static class ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            this.view = view;
        }
    }

    /** Creates a new, empty item view; parent is the container it will be placed in. */
    public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

    /** Shows item in a view made by onCreateViewHolder. */
    public abstract void onBindViewHolder(ViewHolder viewHolder, Object item);

    /** Releases what onBindViewHolder set up. */
    public abstract void onUnbindViewHolder(ViewHolder viewHolder);
}
