/*
 * The activity registers this receiver in onStart for five audio-service actions and unregisters
 * it in onStop. Every broadcast is dropped unless isPlaylistActive says the service is playing the
 * activity's own playlist. STATE_CHANGED sets the play/pause buttons, the progress ticker, the
 * seek bar and the time text, then asks the list adapter to redraw. POSITION_CHANGED moves the
 * seek bar and time text. NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the track title through
 * setTrackTitle, which also stores it as statusText for the saved-state bundle.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the activity's playback controls and title from the audio service broadcasts.
 */
public class Radio122190$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio122190 activity;

	/**
	 * Keeps the activity so that each handler can read and set its package-private views and
	 * fields directly.
	 */
	public Radio122190$AudioServiceReceiver(Radio122190 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String command = intent.getAction();

		// Broadcasts about another playlist, or arriving with no bound service, leave this screen
		// untouched. Because the guard holds, updateButtons(…, true) below always ends with the
		// pause button showing.
		if (this.activity.isPlaylistActive())
		{
			if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(command))
			{
				String stateText = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
				intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
				
				// valueOf needs the STATE extra to hold the exact name of a PlaybackState
				// constant. A missing or unknown name throws out of onReceive.
				switch (PlaybackState.valueOf(stateText))
				{
					case Preparing:
						if (activity.audioService != null)
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						
						Radio122190.updateButtons(activity, true);

						if (activity.progressHelper != null && activity.timeCurrentView != null)
						{
							activity.progressHelper.start();
							
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						
						Radio122190.showTime(activity, "0:00");
						break;
						
					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset
						// to zero.
						if (activity.seekBar == null)
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						
						Radio122190.showTime(activity, "0:00");

						Radio122190.updateButtons(activity, false);

						if (activity.progressHelper != null && activity.timeCurrentView != null)
						{
							activity.progressHelper.stop();
							
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
					    
						// The title is blanked unless it already shows the no-track placeholder,
						// so that placeholder stays visible after a stop.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
							activity.setTrackTitle("");
						break;
						
					case Playing:
						// updateTimeDisplay writes the current position and, while the service is
						// playing, schedules the time updater one second later.
						activity.updateTimeDisplay();
						
						Radio122190.updateButtons(activity, true);
						
						if (activity.progressHelper != null && activity.timeCurrentView != null)
						{
							activity.progressHelper.start();
							
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						Radio122190.updateButtons(activity, false);

						if (activity.progressHelper != null)
							activity.progressHelper.stop();
						break;

					default:						
						break;
				}
				
				// Every state change redraws the list so its rows follow the new playback state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(command))
			{
				// The seek bar takes the raw position, while the text shows it formatted through
				// TimeFormatter. Without a seek bar, only the text is updated.
				if (activity.seekBar != null)
				{
					int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

					activity.seekBar.setProgress(position);
					Radio122190.showTime(activity, Radio122190.formatTime(position));
				}
				else
				{
					int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);

					Radio122190.showTime(activity, Radio122190.formatTime(position));
				}
			}
			else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(command))
			{
				String text = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");

				// An empty or missing text falls back to the no-track string. A real text is
				// replaced by an empty title when the service is stopped and the title isn't
				// already the placeholder, which matches the Stopped branch above.
				if (text == null || text.length() == 0)
					text = activity.getString(R.string.no_track);
				else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped)
				{
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						text = "";
				}
				
				activity.setTrackTitle(text);
			}
			else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(command))
			{}
			else if ("com.brivitro.usahits.broadcast.ERROR".equals(command))
			{
				String errorText = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
				
				if (errorText != null)
				{
					activity.setTrackTitle(errorText);
				}
			}
		}
	}
	
	
}
