/*
 * Adapts the given list of audio tracks for a list view, showing each track's title in a light
 * font in one inflated row layout.
 */
package org.selmevan.crashtv.gui.activityvideo;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.selmevan.crashtv.ActivityVideo;
import org.selmevan.crashtv.R;
import org.selmevan.crashtv.objects.AudioTrack;
import org.selmevan.crashtv.utils.Helpers;

public class AudioTrackAdapter extends BaseAdapter {
    private final ArrayList<AudioTrack> mTracks;
    private final ActivityVideo mActivityVideo;
    private final LayoutInflater mLayoutInflater;
    private final Typeface mFont;

    public AudioTrackAdapter(ActivityVideo activityVideo, ArrayList<AudioTrack> tracks) {
        mActivityVideo = activityVideo;
        // Keeps the caller's list itself, not a copy, so later changes to it appear only after the
        // list view is told its data changed.
        mTracks = tracks;
        mLayoutInflater = LayoutInflater.from(mActivityVideo);
        mFont = Helpers.getFontLight(mActivityVideo);
    }

    @Override
    public int getCount() {
        return mTracks.size();
    }

    @Override
    public Object getItem(int position) {
        return mTracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id follows the position, not the track, when the list
        // changes.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A recycled row carries its ViewHolder as its tag, which saves a findViewById on each
        // bind; only new rows are inflated.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.activity_tv_layout_audiotracks_item, null, false);
            holder = new ViewHolder();
            holder.mTitle = (TextView) convertView.findViewById(R.id.activity_tv_layout_audiotracks_track_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Font and text are set on every bind because a recycled row may have shown another track.
        holder.mTitle.setTypeface(mFont);
        holder.mTitle.setText(mTracks.get(position).getTitle());

        return convertView;
    }

    class ViewHolder {
        TextView mTitle;
    }
}
