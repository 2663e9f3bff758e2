/*
 * Mirrors AudioService broadcasts into the Radio122183 activity's controls, and ignores every
 * broadcast unless the service is playing the activity's own playlist. A state change sets the
 * title, play/pause buttons, progress ticker and seek bar, then redraws the list rows. A position
 * change moves the seek bar and the time text, a text change sets the title, and an error shows
 * its message as the title. The activity given to the constructor supplies all the views and the
 * service reference. onStart also registers this receiver for TRACK_CHANGED, which leaves the
 * screen as it is.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio122183$AudioServiceReceiver extends BroadcastReceiver 
{
	final Radio122183 radio;
	
	public Radio122183$AudioServiceReceiver(Radio122183 activity)
	{
		super();
		radio = activity;
	}
	
	//AudioServiceReceiver
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// Broadcasts about some other playlist, or ones that arrive while the activity has no
		// service or playlist, must not touch this screen.
		if (!radio.isPlayingPlaylist()) 
			return;
		if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action))
		{
			String stateText = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
			intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
			
			// valueOf needs the STATE extra to be an exact PlaybackState name; a missing extra or
			// an unknown name throws here.
			switch (PlaybackState.valueOf(stateText))
			{
				// A new track is starting, so its text is shown along with the pause button, and
				// the bar and clock go back to zero.
				case Preparing:
					if (radio.audioService != null)
						radio.setTrackTitle(radio.audioService.getNowPlayingText());
					radio.updatePlayPauseButtons(true);
					radio.stopProgressTicker();
					if (radio.seekBar != null)
						radio.seekBar.setProgress(0);
					radio.setTimeText("0:00");
					break;
				case Playing:
					radio.updateNowPlaying();
					radio.updatePlayPauseButtons(true);
					radio.stopProgressTicker();
					break;
				// A title that reads the "no track" text is kept; any other title is blanked once
				// playback stops.
				case Stopped:
					radio.resetProgress();
					radio.updatePlayPauseButtons(false);
					radio.stopProgressTicker();
					if (radio.statusText != null)
					{
						if (!radio.statusText.equals(radio.getString(R.string.no_track)))
							radio.setTrackTitle("");
					}
					break;
				// Paused starts the ticker, while Preparing, Playing and Stopped all stop it.
				case Paused:
					radio.updatePlayPauseButtons(false);
					radio.startProgressTicker();
					break;
				default:
					break;
			}
			// Rows are redrawn so that per-track indicators follow the new state.
			BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action))
		{
			if (radio.seekBar != null)
			{
				int seek = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
				radio.seekBar.setProgress(seek);
				radio.setTimeText(TimeFormatter.formatTime(seek));
			}
			else
			{
				int seek = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
				radio.setTimeText(TimeFormatter.formatTime(seek));
			}
		}
		else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String text = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
			// An empty or missing text falls back to the "no track" string. Otherwise, while the
			// service is stopped, the title is blanked unless it already reads "no track".
			if (text == null || text.length() == 0)
				text = radio.getString(R.string.no_track);
			else
			{
				if (radio.audioService != null
						&& radio.audioService.getState() == PlaybackState.Stopped
						&& radio.statusText != null)
				{
					if (!radio.statusText.equals(radio.getString(R.string.no_track)))
						text = "";
				}
			}
			radio.setTrackTitle(text);
		}
		else if (!"com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action)
				&& "com.brivitro.usahits.broadcast.ERROR".equals(action))
		{
			// Only ERROR reaches this branch; a null message leaves the title unchanged.
			String message = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
			if (message != null)
				radio.setTrackTitle(message);
		}
	}
	//end AudioService receiver
}
