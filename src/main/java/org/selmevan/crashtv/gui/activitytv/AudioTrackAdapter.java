/*
 * Fills a list with one row per audio track, each row showing the track's title in the light font.
 * A row is inflated once, and its title view is kept in a view holder stored as the row's tag so
 * recycled rows can reuse it.
 */
package org.selmevan.crashtv.gui.activitytv;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.selmevan.crashtv.ActivityTv;
import org.selmevan.crashtv.R;
import org.selmevan.crashtv.objects.AudioTrack;
import org.selmevan.crashtv.utils.Helpers;

/**
 * Adapter for audio tracks list
 */
public class AudioTrackAdapter extends BaseAdapter {
    /**
     * Holds the tracks as passed in; the count, the items and the row titles all read from it, so
     * list positions map directly to its indices.
     */
    private final ArrayList<AudioTrack> mTracks;
    private final ActivityTv mActivityTv;
    private final LayoutInflater mLayoutInflater;
    private final Typeface mFont;

    /**
     * Caches a row's title view so a recycled row skips the findViewById lookup.
     */
    class ViewHolder {
        TextView mTitle;
    }

    public AudioTrackAdapter(ActivityTv activityTv, ArrayList<AudioTrack> tracks) {
        mActivityTv = activityTv;
        mTracks = tracks;
        mLayoutInflater = LayoutInflater.from(mActivityTv);
        mFont = Helpers.getFontLight(mActivityTv);
    }

    public int getCount() {
        return mTracks.size();
    }

    public Object getItem(int position) {
        return mTracks.get(position);
    }

    /**
     * The id is the position itself, so ids shift whenever the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;

        // A null convertView means no row is being recycled, so one is inflated and its holder
        // stored as the tag; otherwise the tag already holds that holder.
        if (convertView == null) {
            v = mLayoutInflater.inflate(R.layout.activity_tv_layout_audiotracks_item, null, false);
            holder = new ViewHolder();
            holder.mTitle = v.findViewById(R.id.activity_tv_layout_audiotracks_track_title);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // The typeface and text are set on every call because a recycled row still shows the
        // previous track.
        holder.mTitle.setTypeface(mFont);
        holder.mTitle.setText(mTracks.get(position).getTitle());

        return v;
    }

}
