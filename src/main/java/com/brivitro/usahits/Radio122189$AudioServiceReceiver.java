/*
 * Mirrors audio service broadcasts onto the Radio122189 screen, acting only while isPlaylistActive
 * reports that the service holds the activity's own playlist. A STATE_CHANGED broadcast carries a
 * PlaybackState name, and the Stopped, Playing, Paused and Preparing states each adjust some of
 * the seek bar, time text, play and pause buttons, blinking ticker and title, after which the list
 * adapter redraws its rows. POSITION_CHANGED moves the seek bar and time text,
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title, and TRACK_CHANGED is matched without effect.
 * Radio122189.onStart registers this receiver and onStop unregisters it.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio122189$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio122189 radio;
	
    public Radio122189$AudioServiceReceiver(Radio122189 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // Broadcasts about a playlist other than the activity's, for example another list the
        // service plays, are ignored entirely.
        if (radio.isPlaylistActive())
        {
	        if("com.brivitro.usahits.broadcast.STATE_CHANGED".equals(action))
	        {
	            String state = intent.getStringExtra("com.brivitro.usahits.extra.STATE");
	            intent.getIntExtra("com.brivitro.usahits.extra.PLAYER_TYPE", 0);
	            
	            // valueOf throws if the STATE extra is absent or is not the name of a
	            // PlaybackState constant.
	            switch(PlaybackState.valueOf(state))
		        {
	    	    case Stopped:
                    // The field is looked up again here because Radio122189.onStop clears it.
                    if (radio.seekBar == null)
                    {
                    	radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
                    }
	                    if (radio.seekBar != null)
	                    {
	                        radio.seekBar.setProgress(0);
	                    }
	                    radio.setTimeText("0:00");
                        radio.updateControls(false);
			    		// Stopping the ticker ends the blinking, and forcing the time view visible
			    		// keeps it from staying hidden in its off phase.
			    		if (radio.progressTicker != null && radio.currentTimeView != null)
			    		{
				    		radio.progressTicker.stop();
				    		radio.currentTimeView.setVisibility(View.VISIBLE);
			    		}
				    	// The title is blanked unless it already shows the no-track text.
				    	if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
	                    {
	                		radio.setTrackTitle("");
	                    }
			    		break;
	    	    case Playing:
	                    radio.updateNowPlaying();
	                    
                        radio.updateControls(true);
				    	if (radio.progressTicker != null && radio.currentTimeView != null)
			    		{
				    		radio.progressTicker.start();
				    		radio.currentTimeView.setVisibility(View.VISIBLE);
			    		}
			    		break;
	    	    case Paused:
                        radio.updateControls(false);
				    	if (radio.progressTicker != null)
			    		{
				    		radio.progressTicker.stop();
			    		}
			    		break;
	    	    // Preparing shows the service's track name at once and treats the controls as
	    	    // playing, with the position reset to zero.
	    	    case Preparing:
	    	    	{
	    	    		// get track name
	    	    		if (radio.audioService != null)
                        {
                            radio.setTrackTitle(radio.audioService.getTrackName());
                        }

		                radio.updateControls(true);
				    	if (radio.progressTicker != null && radio.currentTimeView != null)
			    		{
				    		radio.progressTicker.start();
				    		radio.currentTimeView.setVisibility(View.VISIBLE);
			    		}
				    	
	                    if (radio.seekBar != null)
	                    {
	                        radio.seekBar.setProgress(0);
	                    }
	                    
	                    radio.setTimeText("0:00");
	    	    	}
                    break;
	    	    default:
	    		}
	            
            	// Redrawing the rows after every state change lets the adapter reflect the new
            	// playback state.
            	BaseAdapter list = (BaseAdapter)radio.getListAdapter();
            	if (list != null)
            	{
            		list.notifyDataSetChanged();
            	}
	        }
	        else if("com.brivitro.usahits.broadcast.POSITION_CHANGED".equals(action))
	        {
	            // The position goes to the seek bar and, formatted by TimeFormatter, to the time
	            // text; without a seek bar only the text changes.
	            if (radio.seekBar != null)
	            {
		        	int pos = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
                    
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText(TimeFormatter.format(pos));
	            }
	            else
	            {
                    int pos = intent.getIntExtra("com.brivitro.usahits.extra.SEEK_POSITION", 0);
		        	radio.setTimeText(TimeFormatter.format(pos));
	            }
	        }
	        else if("com.brivitro.usahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
                String text = intent.getStringExtra("com.brivitro.usahits.extra.NOW_PLAYING_TEXT");
	            // An absent or empty text becomes the no-track string; while the service is
	            // stopped any other text is replaced by an empty title, unless the current title
	            // is null or already the no-track string.
	            if (text == null || text.length() == 0)
	            {
                	text = radio.getString(R.string.no_track);
	            }
	            else if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped)
	            {
	            	if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
                    {
                		text = "";
                    }
	            }
	            radio.setTrackTitle(text);
	        }
	        else if("com.brivitro.usahits.broadcast.TRACK_CHANGED".equals(action))
	        {
	        }
	        else if ("com.brivitro.usahits.broadcast.ERROR".equals(action))
	        {
	        	String message = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
	        	// A null message leaves the title as it was.
	        	if (message != null)
	        	{
	                radio.setTrackTitle(message);
	        	}
	        }
        }
    }
}
