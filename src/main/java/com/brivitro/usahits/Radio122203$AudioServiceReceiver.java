/*
 * Mirrors the audio service's broadcasts on the Radio122203 screen, and only while the service is
 * playing the activity's own playlist; broadcasts about any other playlist are ignored. A state
 * change switches the play and pause buttons, the blinking time, the seek bar and the title
 * according to the named PlaybackState, then redraws the list rows. Position broadcasts move the
 * seek bar and the time text, now-playing broadcasts set the title, and error broadcasts show
 * their message as the title. It works only through the package-level fields and methods of the
 * activity, which registers it in onStart and unregisters it in onStop.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio122203$AudioServiceReceiver extends BroadcastReceiver
{
    final Radio122203 activity;

    public Radio122203$AudioServiceReceiver(Radio122203 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // This one check gates every action below, so a second playlist playing in the service
        // cannot change this screen.
        if (activity.isPlayingThisPlaylist())
        {
            if ("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
                int playerType = intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);

                // The extra must be the exact name of a PlaybackState constant; an unknown name
                // throws IllegalArgumentException and a missing one throws NullPointerException.
                PlaybackState state = PlaybackState.valueOf(stateName);
                
                switch (state)
                {
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlinking();
						break;
						
					case Playing:
				    	activity.refreshPlaybackUi();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlinking();
						break;

					case Preparing:
				    	if (activity.audioService != null)
				    	{
				    		activity.setTrackTitle(activity.audioService.getNowPlayingText());	
				    	}

						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlinking();
				    	
				    	if (activity.seekBar != null)
				    	{
				    		activity.seekBar.setProgress(0);
				    	}
				    	
				    	activity.setTimeText("0:00");
				    	break;

					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlinking();

				    	// On stop the title is cleared, unless it already shows the no_track
				    	// placeholder, which is kept.
				    	if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;

					default:
						break;
        		}
                
	            // The rows are redrawn after every state change, whichever state it was.
	            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	                
	            if (adapter != null)
	            {
	            	adapter.notifyDataSetChanged();
	            }
            }
            else if ("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action))
            {
            	if (activity.seekBar != null)
            	{
	            	// The position extra feeds both the seek bar progress and TimeFormatter, so
	            	// they use the same unit; a missing extra reads as 0 and shows the start.
	            	int pos = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
	            	activity.seekBar.setProgress(pos);
	                activity.setTimeText(TimeFormatter.formatTime(pos));
            	}
            	else
            	{
	            	int pos = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
	                activity.setTimeText(TimeFormatter.formatTime(pos));
            	}
            }
            else if ("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String description = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");

                // A null or empty text shows the no_track placeholder instead.
                if ((description == null) || (description.length() == 0))
                {
                	description = activity.getString(R.string.no_track);
                }
                else
                {
                	// Matches the Stopped case: a stopped service blanks the title unless the
                	// placeholder is already shown.
                	if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped))
                	{
	                	if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
	                	{
	                		description = "";
	                	}
                	}
                }

                activity.setTrackTitle(description);
            }
            else if ("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action))
            {
            	// nothing to update when the track changes
            }
            else if ("com.brivitro.usahits.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");

                // Without an error message the title is left as it was.
                if (error != null)
                {
                	activity.setTrackTitle(error);
                }
            }
        }
    }
}
