// Small stand-in for the leanback library class, written for this app's calls.
package android.support.v17.leanback.app;

import android.app.Fragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A title bar (badge, search button) above one header and one row of cards per ListRow of the
 * adapter. The rows adapter's presenter must be a ListRowPresenter. Any change to the rows
 * adapter or to a row's adapter redraws all rows once the main looper next runs.
 */
public class BrowseFragment extends Fragment {
    public static final int HEADERS_ENABLED = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable redraw = this::redrawRows;
    private final Runnable onAdapterChanged = this::scheduleRedraw;
    private final List<ObjectAdapter> observed = new ArrayList<>();
    private final List<TextView> headers = new ArrayList<>();
    private final List<HorizontalGridView> grids = new ArrayList<>();

    private ObjectAdapter adapter;
    private Drawable badge;
    private int brandColor;
    private Integer searchColor;
    private View.OnClickListener searchListener;
    private OnItemViewClickedListener clickedListener;
    private OnItemViewSelectedListener selectedListener;
    private int selectedRow = -1;
    private boolean redrawPending;
    private boolean drawing;

    private LinearLayout titleBar;
    private ImageView badgeView;
    private Button searchButton;
    private LinearLayout rowList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new LinearLayout(context);
        badgeView = new ImageView(context);
        badgeView.setAdjustViewBounds(true);
        titleBar.addView(badgeView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        searchButton = new Button(context);
        // A plain text button stands in for the search affordance, whereas the leanback title view
        // shows a search orb.
        searchButton.setText("Search");
        titleBar.addView(searchButton);
        root.addView(titleBar);
        rowList = new LinearLayout(context);
        rowList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroller = new ScrollView(context);
        scroller.addView(rowList);
        root.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        updateTitleBar();
        redrawRows();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(redraw);
        redrawPending = false;
        titleBar = null;
        rowList = null;
        headers.clear();
        grids.clear();
    }

    /** Sets the rows: an adapter of ListRows whose presenter is a ListRowPresenter. */
    public void setAdapter(ObjectAdapter adapter) {
        this.adapter = adapter;
        selectedRow = -1;
        scheduleRedraw();
    }

    public void setBadgeDrawable(Drawable drawable) {
        badge = drawable;
        updateTitleBar();
    }

    /** Accepted but not used: headers are always shown. */
    public void setHeadersState(int headersState) {
    }

    /** Accepted but not used: Back is left to the app. */
    public void setHeadersTransitionOnBackEnabled(boolean enabled) {
    }

    /** Background colour of the title bar. */
    public void setBrandColor(int color) {
        brandColor = color;
        updateTitleBar();
    }

    /** Tint of the search button. */
    public void setSearchAffordanceColor(int color) {
        searchColor = color;
        updateTitleBar();
    }

    /** Shows a search button that calls listener; null hides it. */
    public void setOnSearchClickedListener(View.OnClickListener listener) {
        searchListener = listener;
        updateTitleBar();
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        clickedListener = listener;
    }

    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        selectedListener = listener;
    }

    /** Focuses row position (its selected card); values outside the adapter are ignored. */
    public void setSelectedPosition(int position, boolean smooth) {
        if (adapter == null || position < 0 || position >= adapter.size()) {
            return;
        }
        selectedRow = position;
        // The smooth argument is ignored in this stub; in leanback it chooses between a smooth
        // scroll to the row and a jump.
        if (!redrawPending) {
            focusSelectedRow(false);
        }
    }

    /** Focuses the selected row's header (true) or its cards (false). */
    public void startHeadersTransition(boolean withHeaders) {
        if (redrawPending) {
            redrawRows();
        }
        // Only focus moves here, with no animation; leanback's startHeadersTransition animates the
        // headers dock showing or hiding.
        focusSelectedRow(withHeaders);
    }

    private void updateTitleBar() {
        if (titleBar == null) {
            return;
        }
        titleBar.setBackgroundColor(brandColor);
        badgeView.setImageDrawable(badge);
        if (searchColor != null) {
            searchButton.setBackgroundTintList(ColorStateList.valueOf(searchColor));
        }
        searchButton.setOnClickListener(searchListener);
        searchButton.setVisibility(searchListener != null ? View.VISIBLE : View.GONE);
    }

    private void scheduleRedraw() {
        if (!redrawPending) {
            redrawPending = true;
            handler.post(redraw);
        }
    }

    private void focusSelectedRow(boolean header) {
        int row = Math.min(Math.max(selectedRow, 0), grids.size() - 1);
        if (row >= 0) {
            (header ? headers.get(row) : grids.get(row)).requestFocus();
        }
    }

    private void redrawRows() {
        handler.removeCallbacks(redraw);
        redrawPending = false;
        for (ObjectAdapter old : observed) {
            old.unregisterObserver(onAdapterChanged);
        }
        observed.clear();
        observe(adapter);
        if (rowList == null) {
            return;
        }
        drawing = true;
        rowList.removeAllViews();
        headers.clear();
        grids.clear();
        if (adapter != null) {
            RowPresenter rowPresenter = (RowPresenter) adapter.getPresenter();
            for (int i = 0; i < adapter.size(); i++) {
                // Every row and every card is built at once as an ordinary view, unlike leanback,
                // whose rows list recycles views and binds only those it lays out.
                addRow(rowPresenter, (ListRow) adapter.get(i), i);
            }
        }
        drawing = false;
        if (selectedRow >= 0) {
            focusSelectedRow(false);
        }
    }

    private void addRow(RowPresenter rowPresenter, ListRow row, int rowIndex) {
        TextView header = new TextView(rowList.getContext());
        header.setText(row.getHeaderItem().getName());
        header.setFocusable(true);
        header.setFocusableInTouchMode(true);
        rowList.addView(header);
        headers.add(header);

        ListRowPresenter.ViewHolder rowHolder =
                (ListRowPresenter.ViewHolder) rowPresenter.onCreateViewHolder(rowList);
        HorizontalGridView grid = rowHolder.getGridView();
        ObjectAdapter items = row.getAdapter();
        observe(items);
        Presenter cardPresenter = items.getPresenter();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            Presenter.ViewHolder cardHolder = cardPresenter.onCreateViewHolder(grid);
            cardPresenter.onBindViewHolder(cardHolder, item);
            grid.addView(wrapCard(cardHolder, item, rowHolder, row, rowIndex));
        }
        rowPresenter.onBindViewHolder(rowHolder, row);
        rowList.addView(rowHolder.view);
        grids.add(grid);
    }

    /** Puts the card in a frame that reports focus, leaving the card's own listeners alone. */
    private View wrapCard(Presenter.ViewHolder cardHolder, Object item,
            RowPresenter.ViewHolder rowHolder, ListRow row, int rowIndex) {
        FrameLayout frame = new FrameLayout(rowList.getContext()) {
            @Override
            public void requestChildFocus(View child, View focused) {
                super.requestChildFocus(child, focused);
                if (!drawing) {
                    selectedRow = rowIndex;
                    if (selectedListener != null) {
                        selectedListener.onItemSelected(cardHolder, item, rowHolder, row);
                    }
                }
            }
        };
        frame.addView(cardHolder.view);
        cardHolder.view.setOnClickListener(view -> {
            if (clickedListener != null) {
                clickedListener.onItemClicked(cardHolder, item, rowHolder, row);
            }
        });
        return frame;
    }

    private void observe(ObjectAdapter target) {
        if (target != null && !observed.contains(target)) {
            target.registerObserver(onAdapterChanged);
            observed.add(target);
        }
    }
}
