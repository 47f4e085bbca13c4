/*
 * Shows the programme guide as a leanback browse screen with one row per channel, each row holding
 * that channel's EPG events as cards. loadRows builds fresh row and card adapters from the
 * activity's channels and events. searchEvents reuses those adapters, so loadRows must run first,
 * and the search button calls it before opening the dialog. Typing in the dialog is debounced by a
 * Timer, and the search then filters event titles on the UI thread, keeping only channels with a
 * match. Card clicks start or schedule playback through ActivityTv, and hideSearchDialog and
 * onDestroy cancel a pending search.
 */
package org.selmevan.crashtv.gui.activitytv;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.selmevan.crashtv.ActivityTv;
import org.selmevan.crashtv.R;
import org.selmevan.crashtv.objects.Channel;
import org.selmevan.crashtv.objects.EpgEvent;
import org.selmevan.crashtv.utils.Helpers;

public class EpgFragment extends BrowseFragment {
    /**
     * Quiet period after the last keystroke before a search runs; each new keystroke restarts it.
     */
    private static final int SEARCH_DELAY_MS = 2000;

    private ActivityTv mActivityTv;
    private ArrayList<Channel> mChannels;
    private ArrayObjectAdapter mRowsAdapter;
    private EpgCardPresenter mCardPresenter;
    private Dialog mSearchDialog;
    /**
     * Timer holding the pending debounced search; it is replaced on every keystroke and cancelled
     * when the dialog is hidden or the fragment is destroyed.
     */
    private Timer mSearchTimer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivityTv = (ActivityTv) getActivity();
        // Channel list cached once; its order defines row ids, so row id i in both loadRows and
        // searchEvents means mChannels.get(i).
        mChannels = mActivityTv.getChannels();

        setupUIElements();
        setupEventListeners();
    }

    private void setupUIElements() {
        getView().setBackground(ContextCompat.getDrawable(mActivityTv, R.drawable.main_background));
        setBadgeDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.activity_main_splash));
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        setSearchAffordanceColor(ContextCompat.getColor(mActivityTv, R.color.activity_tv_search));
        setBrandColor(ContextCompat.getColor(mActivityTv, R.color.activity_main_fastlane_background));
    }

    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivityTv.notifyGuiLive();
                // Resets the rows to the full guide and creates mRowsAdapter and mCardPresenter,
                // which searchEvents needs before the first query.
                loadRows();
                mSearchDialog = new Dialog(getActivity());
                mSearchDialog.setContentView(R.layout.activity_tv_layout_epg_search);
                // The dialog sits at the top, 30 percent of the screen wide, with no dimming and a
                // transparent window background, so the guide rows stay visible behind it.
                mSearchDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                mSearchDialog.getWindow().setLayout(Helpers.getScreenPercentWidth(30, getActivity()),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mSearchDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mSearchDialog.getWindow().setGravity(Gravity.TOP);

                EditText searchInput = (EditText) mSearchDialog.findViewById(R.id.activity_tv_epg_search_input);
                searchInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {
                        mActivityTv.notifyGuiLive();
                        // Debounce: cancelling the previous timer drops its search if it has not
                        // run yet. Typing 'new' then 'news' within two seconds therefore searches
                        // only 'news', two seconds after the last letter.
                        if (mSearchTimer != null) {
                            mSearchTimer.cancel();
                        }
                        mSearchTimer = new Timer();
                        mSearchTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Timer tasks run on a background thread, while the adapters must
                                // be changed on the UI thread.
                                mActivityTv.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchEvents( charSequence.toString());
                                    }
                                });
                            }
                        }, SEARCH_DELAY_MS);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                mSearchDialog.show();
            }
        });
    }

    /**
     * Rebuilds the rows, keeping only channels with a title match; an empty query restores the
     * full guide through loadRows. Matching is a case-insensitive substring test, so 'news'
     * matches 'Evening NEWS'.
     */
    private void searchEvents(String query) {
        if (!query.isEmpty()) {
            try {
                mRowsAdapter.clear();
                int i = 0;
                // One list is reused for every channel and cleared at the start of each pass.
                ArrayList<EpgEvent> mSearchedEvents = new ArrayList<>();
                for (Channel channel : mChannels) {
                    mSearchedEvents.clear();
                    for (EpgEvent epgEvent : mActivityTv.getEpgEvents(channel)) {
                        if (epgEvent.getTitle().toUpperCase().contains(query.toUpperCase())) {
                            mSearchedEvents.add(epgEvent);
                        }
                    }
                    if (mSearchedEvents.size() > 0) {
                        ArrayObjectAdapter channelsRowAdapter = new ArrayObjectAdapter(mCardPresenter);
                        mRowsAdapter.add(new ListRow(i, new HeaderItem(channel.getName()), channelsRowAdapter));
                        channelsRowAdapter.addAll(0, mSearchedEvents);
                    }
                    // Incremented for skipped channels too, so a row's id stays its channel's
                    // index. If only channel 2 of 0..2 matches, its row is the first one shown but
                    // still has id 2, which EpgListRowPresenter relies on.
                    i++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            loadRows();
        }
    }

    /**
     * Populates UI
     */
    public void loadRows() {
        try {
            // A new row adapter and card presenter on every call replace whatever a search left
            // behind, and setAdapter installs the new adapter before any rows are added.
            mRowsAdapter = new ArrayObjectAdapter(new EpgListRowPresenter(mActivityTv));
            mCardPresenter = new EpgCardPresenter(mActivityTv, this);

            setAdapter(mRowsAdapter);
            int i = 0;

            for (Channel channel : mChannels) {
                ArrayObjectAdapter channelsRowAdapter = new ArrayObjectAdapter(mCardPresenter);
                mRowsAdapter.add(new ListRow(i, new HeaderItem(channel.getName()), channelsRowAdapter));
                ArrayList<EpgEvent> mEvents = mActivityTv.getEpgEvents(channel);
                // A channel without events gets one placeholder card whose start and end are both
                // now and whose two text fields hold the no_data string, so every channel keeps a
                // row.
                if (!mEvents.isEmpty()) {
                    channelsRowAdapter.addAll(0, mEvents);
                } else {
                    channelsRowAdapter.add(new EpgEvent(
                            channel.getId(),
                            channel.getEpgId(),
                            Calendar.getInstance().getTime(),
                            Calendar.getInstance().getTime(),
                            getResources().getString(R.string.no_data),
                            getResources().getString(R.string.no_data)
                    ));
                }
                i++;
            }
            // Selects the row of the current channel, found by its position in the activity's
            // channel list.
            setSelectedPosition(mActivityTv.getChannels().indexOf(mActivityTv.getCurrentChannel()), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the dialog and drops a pending search so it cannot rebuild the rows afterwards; both
     * fields keep their old objects.
     */
    public void hideSearchDialog() {
        if (mSearchDialog != null) {
            mSearchDialog.dismiss();
        }
        if (mSearchTimer != null) {
            mSearchTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a search still waiting in the timer from running after the fragment is
        // gone.
        if (mSearchTimer != null) {
            mSearchTimer.cancel();
        }
    }

    /**
     * Reloads the full guide each time the EPG opens, discarding any earlier search results.
     */
    public void onOpen() {
        loadRows();
    }

    /**
     * Dispatches on the event type. Past and current events of a shift channel play at the offset
     * Helpers.getOffset derives from the event start, and a current event without shift plays at
     * offset 0; these also close the EPG. A next event schedules playback at its start and leaves
     * the EPG open. Any other type is ignored.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Every row built here holds EpgEvent objects, real or placeholder, so the cast holds
            // for any clicked card.
            EpgEvent mEvent = (EpgEvent) item;
            switch (mEvent.getEventType()) {
                case EpgEvent.EVENT_TYPE.PREVIOUS_WITH_SHIFT:
                case EpgEvent.EVENT_TYPE.CURRENT_WITH_SHIFT:
                case EpgEvent.EVENT_TYPE.PREVIOUS_PLAYING:
                    mActivityTv.playChannel(mActivityTv.getChannelById(mEvent.getChannelId()),
                            Helpers.getOffset(mEvent.getStart()));
                    mActivityTv.hideEpg();
                    break;
                case EpgEvent.EVENT_TYPE.CURRENT_WITHOUT_SHIFT:
                    mActivityTv.playChannel(mActivityTv.getChannelById(mEvent.getChannelId()), 0);
                    mActivityTv.hideEpg();
                    break;
                case EpgEvent.EVENT_TYPE.NEXT:
                    mActivityTv.schedulePlayChannel(mActivityTv.getChannelById(mEvent.getChannelId()), mEvent.getStart());
                    break;
            }
        }
    }

    /**
     * Any change of selection only calls notifyGuiLive; the selected item is not used.
     */
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            mActivityTv.notifyGuiLive();
        }
    }
}
