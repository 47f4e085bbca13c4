// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Presents a ListRow as a horizontally scrolling HorizontalGridView. The browse fragment puts
 * the cards into the grid before it binds the row, so onBindRowViewHolder can select one.
 */
public class ListRowPresenter extends RowPresenter {

    /** A row view holder that also gives the grid holding the cards. */
    public static class ViewHolder extends RowPresenter.ViewHolder {
        private final HorizontalGridView gridView;

        public ViewHolder(View rootView, HorizontalGridView gridView) {
            super(rootView);
            this.gridView = gridView;
        }

        public final HorizontalGridView getGridView() {
            return gridView;
        }
    }

    public ListRowPresenter() {
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        HorizontalScrollView scroller = new HorizontalScrollView(parent.getContext());
        HorizontalGridView grid = new HorizontalGridView(parent.getContext());
        scroller.addView(grid);
        return new ViewHolder(scroller, grid);
    }
}
