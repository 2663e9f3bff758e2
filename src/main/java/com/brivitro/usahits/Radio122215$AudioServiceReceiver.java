/*
 * Mirrors the audio service's broadcasts onto the Radio122215 screen. State changes switch the
 * play and pause buttons, the blinking time, the seek bar and the title. Position updates move the
 * seek bar and the time text, and now-playing text and error messages go to the title line. Every
 * broadcast is dropped unless the activity's playlist matches the one the service holds, so a
 * service playing another playlist never touches this screen. The receiver reads and writes the
 * activity's package-visible fields directly and calls its view helpers.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio122215$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity that registers this receiver in onStart and unregisters it in onStop, so it
     * only receives broadcasts while that screen is started.
     */
    final Radio122215 activity;

    public Radio122215$AudioServiceReceiver(Radio122215 radio122215Activity)
    {
    	this.activity = radio122215Activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
        String action = intent.getAction();
    	// Guards every action: with no bound service, or a service holding a different playlist,
    	// isPlayingCurrentPlaylist is false and the broadcast is ignored.
    	if(activity.isPlayingCurrentPlaylist())
    	{
			if("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
				int type = intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact name of a PlaybackState constant; a missing extra or an
				// unknown name throws here instead of reaching the default case.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch(state)
		        {
				// A new track is loading, so the title is taken from the service, the pause button
				// is shown and the position is reset to 0 and 0:00 before any position broadcast
				// arrives.
				case Preparing:
					if(activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getTrackTitle());
					}
					// Change to pause button
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					if(activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					break;
			    case Stopped:
			    	activity.resetSeekBar();
			        activity.updatePlayPauseButtons(false);
			        activity.stopTimeBlink();
					// Clears the title only when it isn't already the no-track text, so a shown
					// no-track message survives a stop.
					if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						activity.setTrackTitle("");
					}
			        break;
				case Playing:
					// updateNowPlaying reads the title, position and playing flag from the service
					// itself; the buttons are then forced to the playing look.
					activity.updateNowPlaying();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;
		        case Paused:
	        		activity.updatePlayPauseButtons(false);
	        		// The last time stays on screen but blinks through positionTicker until a
	        		// Preparing, Stopped or Playing state calls stopTimeBlink.
	        		activity.startTimeBlink();
					break;
		        default:
		            break;
		        }
				// The list is redrawn after every state change, including unknown ones, so rows
				// can reflect the current track and its state.
				BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
				if(listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action))
			{
		        if(activity.seekBar != null)
		        {
		        	// The position defaults to 0 and drives the seek bar only while it has been
		        	// found; the time text is set from TimeFormatter either way.
		        	int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
		        	activity.seekBar.setProgress(position);
		        	activity.setTimeText(TimeFormatter.formatTime(position));
		        }
		        else
		        {
		        	int position = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
		        	activity.setTimeText(TimeFormatter.formatTime(position));
		        }
			}
			else if("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the no-track string.
				if(text == null || text.length() == 0)
				{
					text = activity.getString(R.string.no_track);
				}
				else if(activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
						&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					// Non-empty text is blanked while the service is stopped and the title isn't
					// the no-track text, matching what the Stopped case leaves on screen.
					text = "";
				}
				activity.setTrackTitle(text);
			}
			else if("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update when the track changes.
			}
			else if("com.brivitro.usahits.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					// A null message leaves the title unchanged.
					activity.setTrackTitle(errorMessage);
				}
			}
    	}
	}
}
