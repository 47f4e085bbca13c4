// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.widget;

/** Told when a card in a row gains focus. */
public interface OnItemViewSelectedListener {
    void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
            RowPresenter.ViewHolder rowViewHolder, Row row);
}
