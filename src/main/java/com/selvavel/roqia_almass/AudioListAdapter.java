/*
 * Backs the track list with a Playlist that setPlaylist may swap at any time. The row count comes
 * from playlist.tracks. The row at the playlist's current index is marked with activated state and
 * bold text. Item ids are simply positions.
 */
package com.selvavel.roqia_almass;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of the track list: each track's title, the current track marked.
 */
public class AudioListAdapter extends BaseAdapter
{
    private final Audio27421 activity;
    private Playlist playlist;

    public AudioListAdapter(Audio27421 anActivity, Playlist aPlaylist)
    {
        activity = anActivity;
        playlist = aPlaylist;
    }

    public void setPlaylist(Playlist aPlaylist)
    {
        playlist = aPlaylist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // A null playlist shows an empty list, so getView is not reached without one.
        return playlist == null ? 0 : playlist.tracks.size();
    }

    @Override
    public Object getItem(int position)
    {
        return playlist == null ? null : playlist.getTrack(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is a TextView because the root of simple_list_item_activated_1 is a
        // TextView.
        TextView row = (TextView)convertView;
        if (row == null)
        {
            row = (TextView)LayoutInflater.from(activity).inflate(
                    android.R.layout.simple_list_item_activated_1, parent, false);
        }
        AudioItem item = playlist.getTrack(position);
        row.setText(item.getTitle());
        boolean current = playlist.isCurrentIndex(position);
        // Both marks are set on every call because a recycled row still carries the previous row's
        // look.
        row.setActivated(current);
        row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
