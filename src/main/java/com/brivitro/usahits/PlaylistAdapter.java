/*
 * Reads the Playlist on every call instead of copying it, so counts, items and rows follow its
 * current tracks and index. A change of current track shows only after notifyDataSetChanged or
 * setPlaylist.
 */
package com.brivitro.usahits;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row per track, each a TextView @android:id/text1 in the
 * station's row layout. The current track's row is activated and its title marked.
 */
public class PlaylistAdapter extends BaseAdapter
{
	private static final String CURRENT_MARK = "\u25B6 ";

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// A null playlist shows as an empty list.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as ids, so an id stops pointing at the same track when the tracks
		// change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows are recycled, so the text and activated state below are set on every call, clearing
		// a previous track's mark.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = getItem(position);
		boolean current = playlist.isCurrentTrack(position);
		// Falls back to the uri when the title is null or empty.
		String title = item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() : item.getUri();
		((TextView) row.findViewById(android.R.id.text1)).setText(current ? CURRENT_MARK + title : title);
		row.setActivated(current);
		return row;
	}

	// Names the stations use for the members above.
	void changePlaylist(Playlist playlist) { setPlaylist(playlist); }
}
