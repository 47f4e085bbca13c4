/*
 * Renders EPG events as focusable leanback cards that show the title, description, times, progress
 * and an icon chosen by event type. onCreateViewHolder builds a card and the date formatters.
 * onBindViewHolder fills the card from an EpgEvent and stores the event in the card view's tag.
 * updateCardBackgroundColor reads that tag on focus changes to choose the focused, current or
 * normal background. Pressing Back on a card asks the EPG fragment to show its headers.
 */
package org.selmevan.crashtv.gui.activitytv;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.selmevan.crashtv.ActivityTv;
import org.selmevan.crashtv.R;
import org.selmevan.crashtv.objects.EpgEvent;
import org.selmevan.crashtv.utils.Helpers;

/**
 * Custom EPG cards
 */

class EpgCardPresenter extends Presenter {
    /**
     * Created in onCreateViewHolder rather than the constructor, so binding relies on a holder
     * having been created first; each new holder replaces both formatters.
     */
    private SimpleDateFormat mDateFormatterStart;
    private SimpleDateFormat mDateFormatterEnd;
    private final ActivityTv mActivityTv;
    private final EpgFragment mEpgFragment;

    private final Typeface mFontLight;
    private final Typeface mFontBold;

    /**
     * Loaded once from color resources and shared by every card this presenter builds.
     */
    private final Drawable mCardBackgroundNormal;
    private final Drawable mCardBackgroundFocused;
    private final Drawable mCardBackgroundCurrent;

    public EpgCardPresenter(ActivityTv activityTv, EpgFragment epgFragment) {
        mActivityTv = activityTv;
        mEpgFragment = epgFragment;

        mFontLight = Helpers.getFontLight(mActivityTv);
        mFontBold = Helpers.getFontBold(mActivityTv);
        mCardBackgroundNormal = ContextCompat.getDrawable(mActivityTv, R.color.activity_main_card_normal);
        mCardBackgroundFocused = ContextCompat.getDrawable(mActivityTv, R.color.activity_main_card_focused);
        mCardBackgroundCurrent = ContextCompat.getDrawable(mActivityTv, R.color.activity_main_card_current);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        mDateFormatterStart = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
        mDateFormatterEnd = new SimpleDateFormat("HH:mm", Locale.getDefault());

        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        @SuppressLint("InflateParams") View cardView = mInflater.inflate(R.layout.activity_tv_epg_card, null);

        // Focus takes priority over event type; losing focus restores the colour for the event
        // stored in the tag.
        cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateCardBackgroundColor(v, hasFocus);
            }
        });

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // On a new card the tag is still null, so this unfocused call leaves the layout's own
        // background.
        updateCardBackgroundColor(cardView, false);

        return new ViewHolder(cardView);
    }

    /**
     * Focused cards get the focused background. Unfocused cards use the EpgEvent in the tag, where
     * previous-playing and both current types count as current. With no tag, nothing changes.
     */
    private void updateCardBackgroundColor(View view, boolean selected) {
        View mCardView = view.findViewById(R.id.activity_tv_epg_card_view);

        if (selected) {
            mCardView.setBackground(mCardBackgroundFocused);
        } else if (mCardView.getTag() != null) {
            switch (((EpgEvent) mCardView.getTag()).getEventType()) {
                case EpgEvent.EVENT_TYPE.PREVIOUS_PLAYING:
                case EpgEvent.EVENT_TYPE.CURRENT_WITHOUT_SHIFT:
                case EpgEvent.EVENT_TYPE.CURRENT_WITH_SHIFT:
                    // Different background for current, current replay and previous replay events of EPG
                    mCardView.setBackground(mCardBackgroundCurrent);
                    break;

                default:
                    mCardView.setBackground(mCardBackgroundNormal);
                    break;
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        View cardView = viewHolder.view;

        final CardView mCard = cardView.findViewById(R.id.activity_tv_epg_card_view);
        final ImageView mCardIcon = cardView.findViewById(R.id.activity_tv_epg_card_icon);
        final TextView mCardTitle = cardView.findViewById(R.id.activity_tv_epg_card_title);
        TextView mCardDescription = cardView.findViewById(R.id.activity_tv_epg_card_description);
        TextView mCardStart = cardView.findViewById(R.id.activity_tv_epg_card_start);
        final TextView mCardEnd = cardView.findViewById(R.id.activity_tv_epg_card_end);
        TextView mCardLeft = cardView.findViewById(R.id.activity_tv_epg_card_left);
        ProgressBar mCardProgress = cardView.findViewById(R.id.activity_tv_epg_card_progress);

        // Items that are not an EpgEvent leave the card as it was.
        if (item instanceof EpgEvent) {
            EpgEvent mEvent = (EpgEvent) item;

            mCardTitle.setText(mEvent.getTitle());
            mCardDescription.setText(mEvent.getDesc());
            mCardStart.setText(mDateFormatterStart.format(mEvent.getStart()));
            mCardEnd.setText(mDateFormatterEnd.format(mEvent.getEnd()));
            mCardProgress.setProgress(mEvent.getProgress());
            // The progress bar is shown only for events with progress above zero.
            mCardProgress.setVisibility(mEvent.getProgress() > 0 ? View.VISIBLE : View.GONE);
            // The tag lets updateCardBackgroundColor find the event type on later focus changes.
            mCard.setTag(mEvent);
            // Cleared on every bind because only NEXT events fill it, and a recycled card may
            // still hold an old value.
            mCardLeft.setText("");

            switch (mEvent.getEventType()) {
                case EpgEvent.EVENT_TYPE.PREVIOUS_WITH_SHIFT:
                    mCardIcon.setImageDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.icon_epg_previous));
                    break;

                case EpgEvent.EVENT_TYPE.CURRENT_WITHOUT_SHIFT:
                case EpgEvent.EVENT_TYPE.CURRENT_WITH_SHIFT:
                    mCardIcon.setImageDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.icon_epg_current));
                    break;

                case EpgEvent.EVENT_TYPE.PREVIOUS_PLAYING:
                    mCardIcon.setImageDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.icon_epg_previous_play));
                    break;

                case EpgEvent.EVENT_TYPE.NEXT:
                    mCardIcon.setImageDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.icon_epg_next));
                    // For upcoming events, shows the time left until the start, prefixed with a
                    // plus sign.
                    mCardLeft.setText("+" + Helpers.millisToHmString(Helpers.getLeftTime(mEvent.getStart())));
                    break;

                // Any other type gets the current-event icon.
                default:
                    mCardIcon.setImageDrawable(ContextCompat.getDrawable(mActivityTv, R.drawable.icon_epg_current));
                    break;
            }

            // Uses the same grouping as updateCardBackgroundColor, but fetches drawables from the
            // view's context and ignores whether the card has focus.
            if (mEvent.getEventType() == EpgEvent.EVENT_TYPE.CURRENT_WITH_SHIFT || mEvent.getEventType() == EpgEvent.EVENT_TYPE.CURRENT_WITHOUT_SHIFT || mEvent.getEventType() == EpgEvent.EVENT_TYPE.PREVIOUS_PLAYING) {
                mCard.setBackground(ContextCompat.getDrawable(viewHolder.view.getContext(), R.color.activity_main_card_current));
            } else {
                mCard.setBackground(ContextCompat.getDrawable(viewHolder.view.getContext(), R.color.activity_main_card_normal));
            }

            // The listener is replaced on every bind; Back is consumed and asks the fragment to
            // show its headers, while other keys are left unconsumed.
            cardView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean isConsumed = false;

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        mEpgFragment.startHeadersTransition(true);
                        isConsumed = true;
                    }

                    return isConsumed;
                }
            });
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
