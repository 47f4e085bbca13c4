// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

/** Told when a card in a row is clicked. */
public interface OnItemViewClickedListener {
    void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
            RowPresenter.ViewHolder rowViewHolder, Row row);
}
