/*
 * Applies the playlist manager service's results to Radio122203. A loaded or expanded playlist is
 * read from the manager's static current-playlist slot, given repeat OFF and the activity's
 * shuffle mode, handed to the audio service and bound to the list. A failed load starts an
 * expansion, whose result comes back as PLAYLIST_EXPANDED. The loaded path also saves the playlist
 * and resumes the paused blink, while the expanded path and an ERROR_EXPANDING status hide the
 * refresh spinner.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122203$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio122203 activity;

    public Radio122203$PlaylistManagerReceiver(Radio122203 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
			// Computed before activity.playlist is replaced. It is false when there is no service,
			// or when the service holds a playlist other than the old one; a service with no
			// playlist at all still counts as true.
			boolean wasPlaying = true;

			if ((activity.audioService == null) || ((activity.audioService.getPlaylist() != null) && !activity.audioService.getPlaylist().isSame(activity.playlist)))
			{
				wasPlaying = false;
			}
			
			RepeatMode repeatMode = RepeatMode.OFF;
			// Shuffle mode is read from the old playlist before it is replaced, so the user's
			// choice carries over to the loaded one.
			PlaylistMode shuffleMode = activity.getPlaylistMode();

			// retrieve the playlist from static variable
			Playlist loadedPlaylist = Radio122203_PlaylistManager.getCurrentPlaylist();
	        
	        if (loadedPlaylist != null)
	        {
	        	activity.playlist = loadedPlaylist;
	        	activity.playlist.setRepeatMode(repeatMode);
	        	activity.playlist.setPlaylistMode(shuffleMode);
				// This runs before updateListView, so the service keeps its current track within
				// the new list before the rows are drawn.
				activity.updateServicePlaylist(activity.playlist);
		        
        		activity.updateListView(activity.getListView());
	            
                // save the tracks
        		activity.savePlaylist();

                // When the service was on this playlist, it is given the new object again and
                // refreshed.
                if (wasPlaying)
                {
                   	activity.audioService.setPlaylist(activity.playlist);           		
                  	activity.audioService.refreshPlaylist();
                }

    			activity.refreshPlaybackUi();

				// A service that is already paused on this playlist sends no new Paused broadcast,
				// so the time blink is started here.
				if ((activity.audioService != null) && activity.isPlayingThisPlaylist())
		    	{
		    		if (activity.audioService.getState() == PlaybackState.Paused)
		    		{
				    	activity.startTimeBlinking();
		    		}
		    	}
	        }
        }
        else if ("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
    		// With no usable saved file, the playlist is rebuilt from resources and the result
    		// arrives as PLAYLIST_EXPANDED.
    		activity.expandPlaylist();
        }
        else if ("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
			boolean wasPlaying = true;

			if ((activity.audioService == null) || ((activity.audioService.getPlaylist() != null) && !activity.audioService.getPlaylist().isSame(activity.playlist)))
			{
				wasPlaying = false;
			}
			
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode shuffleMode = activity.getPlaylistMode();

			// retrieve the playlist from static variable
			Playlist loadedPlaylist = Radio122203_PlaylistManager.getCurrentPlaylist();
	        
	        if (loadedPlaylist != null)
	        {
	        	activity.playlist = loadedPlaylist;
	        	activity.playlist.setRepeatMode(repeatMode);
	        	activity.playlist.setPlaylistMode(shuffleMode);
				activity.updateServicePlaylist(activity.playlist);
		        
        		activity.updateListView(activity.getListView());

                if (wasPlaying)
                {
                   	activity.audioService.setPlaylist(activity.playlist);           		
                  	activity.audioService.refreshPlaylist();
                }
	        }
			
			// The spinner is hidden even if the slot held no playlist, so a failed expansion does
			// not leave it spinning.
			activity.hideRefreshSpinner();
        }
        else if ("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.brivitro.usahits.Radio122203.PlaylistManager.broadcast.ERROR".equals(action))
        {
        	String data = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
        	
        	if (data != null)
        	{
                // An unknown status name throws IllegalArgumentException; only ERROR_EXPANDING has
                // an effect.
                PlaylistStatus status = PlaylistStatus.valueOf(data);
                
                switch(status)
                {
                	case ERROR_EXPANDING:
                		activity.hideRefreshSpinner();
                		break;
                		
            		default:
            			break;
                }
        	}
        }
    }
}
