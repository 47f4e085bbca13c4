/*
 * Row presenter for the guide: each time a channel row is bound, it moves that row's card list to
 * the position ActivityTv.getCurrentEpgPosition reports for the channel.
 */
package org.selmevan.crashtv.gui.activitytv;

import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.RowPresenter;

import org.selmevan.crashtv.ActivityTv;

class EpgListRowPresenter extends ListRowPresenter {
    private final ActivityTv mActivityTv;

    public EpgListRowPresenter(ActivityTv activityTv) {
        mActivityTv = activityTv;
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);

        // The row id is the channel's index as EpgFragment set it, so row id 3 maps to
        // getChannels().get(3); a bad index is caught and only printed.
        if (item instanceof ListRow) {
            try {
                ViewHolder vh = (ViewHolder) holder;
                vh.getGridView().setSelectedPosition(
                        mActivityTv.getCurrentEpgPosition(
                                mActivityTv.getChannels().get((int) holder.getRow().getId())
                        )
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
