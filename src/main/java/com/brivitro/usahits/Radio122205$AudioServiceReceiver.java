package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the service
 * holds this activity's playlist.
 */
public class Radio122205$AudioServiceReceiver
	extends BroadcastReceiver
{
	final Radio122205 radio;
	
	public Radio122205$AudioServiceReceiver(final Radio122205 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		final Radio122205 radio = this.radio;
		
		String action = intent.getAction();
		
		// Only update the controls while the service plays this playlist
		if (radio.isPlayingPlaylist())
		{
			if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra(
						"com.brivitro.usahits.extra.STATE");
				intent.getIntExtra(
						"com.brivitro.usahits.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must be an exact PlaybackState name; valueOf throws on null or
				// unknown text.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state)
				{
				case Preparing :
					// Set the track title
					if (radio.audioService != null)
					{
						radio.setTrackTitle(radio.audioService.getNowPlayingText());
					}
					
					// Set the buttons
					radio.updatePlayPauseButtons(true);
					
					radio.stopBlinking();
					
					// Set the seek bar's progress
					if (radio.seekBar != null)
						radio.seekBar.setProgress(0);
					
					// Set the time text
					radio.setTimeText("0:00");
					break;
				case Stopped :
					// Reset the seek bar and the time text
					radio.resetPosition();
					
					// Set the buttons
					radio.updatePlayPauseButtons(false);
					
					radio.stopBlinking();
					
					// The no_track placeholder is kept; any other title is cleared when playback
					// stops.
					if (radio.statusText != null && 
						!radio.statusText.equals(radio.getString(R.string.no_track)))
					{
						radio.setTrackTitle("");
					}
					break;
				case Playing :
					radio.updateProgress();
									
					// Set the buttons
					radio.updatePlayPauseButtons(true);
					
					radio.stopBlinking();
					break;
				case Paused :
					// Set the buttons
					radio.updatePlayPauseButtons(false);
					
					radio.startBlinking();
					break;
				default :
					break;
				}
				
				// Notify the list that the state has changed
				BaseAdapter playlistAdapter = 
					(BaseAdapter) radio.getListAdapter();
				// Redraws the rows so their state indicators match the new state.
				if (playlistAdapter != null)
				{
					playlistAdapter.notifyDataSetChanged();
				}					
			}
			else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action))
			{				
				if (radio.seekBar != null)
				{
					int pos = intent.getIntExtra(
							"com.brivitro.usahits.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(pos);
					
					// Update the position text
					radio.setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra(
							"com.brivitro.usahits.extra.SEEK_POSITION", 0);
					radio.setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Set the played track text
				String text = intent.getStringExtra(
						"com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows the no_track placeholder. While stopped, a non-placeholder
				// title stays cleared instead of taking the new text.
				if (text == null || text.length() == 0)
					text = radio.getString(R.string.no_track);
				else if (radio.audioService != null && 
						radio.audioService.getState() == PlaybackState.Stopped && 
						radio.statusText != null && 
						!radio.statusText.equals(radio.getString(R.string.no_track)))
				{
					// Keep the title cleared while stopped
					text = "";
				}
				
				radio.setTrackTitle(text);
			}
			else if (!"com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action) && 
					"com.brivitro.usahits.broadcast.ERROR".equals(action))
			{
				// Reached only for ERROR; TRACK_CHANGED takes no branch.
				String error = intent.getStringExtra(
						"com.brivitro.usahits.extra.ERROR_MESSAGE");
				if (error != null)
				{
					// Show the error message in the title
					radio.setTrackTitle(error);
				}
			}
		}
	}
}
