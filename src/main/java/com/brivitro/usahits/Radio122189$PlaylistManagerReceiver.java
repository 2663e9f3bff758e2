/*
 * Applies Radio122189_PlaylistManager results to the activity. LOADED and EXPANDED both pick up
 * the playlist the manager published through its static getCurrentPlaylist, force repeat off,
 * carry over the activity's shuffle mode, pass the list through syncServicePlaylist and rebind the
 * list view; only LOADED saves it afterwards. NOT_LOADED starts an expansion, which comes back
 * here as EXPANDED or ERROR. EXPANDED always hides the refresh spinner, ERROR hides it only for
 * the ERROR_EXPANDING status, and PLAYLIST_SAVED is matched without effect.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122189$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio122189 radio;
	
    public Radio122189$PlaylistManagerReceiver(Radio122189 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
	    String action = intent.getAction();

        if("com.brivitro.usahits.Radio122189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	    {
	        // Evaluated before radio.playlist is replaced, so it asks whether the service had no
	        // list or was on the activity's current one; only then is the new list pushed into the
	        // service again below.
	        boolean restartPlaying = radio.audioService != null && (radio.audioService.getPlaylist() == null ||
	        	(radio.audioService.getPlaylist() != null && radio.audioService.getPlaylist().isSameAs(radio.playlist)));
	
	        RepeatMode repeatMode = RepeatMode.OFF;
		    // Read before the replace, so the new list inherits the current list's mode, or the
		    // service's, or SEQUENTIAL.
		    PlaylistMode mode = radio.getPlaylistMode();
		    
	        Playlist newList = Radio122189_PlaylistManager.getCurrentPlaylist();
	        if (newList != null)
	        {
	            radio.playlist = newList;
	            radio.playlist.setRepeatMode(repeatMode);
	            radio.playlist.setMode(mode);
	            radio.syncServicePlaylist(radio.playlist);
	            
	            radio.refreshList(radio.getListView());
	            
	            // Saving happens in this branch only; the expanded branch relies on the
	            // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
	            radio.savePlaylist();

                if (restartPlaying)
                {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();	                
                }
	        	
			    radio.updateNowPlaying();
                // A paused service should not leave the time view blinking after updateNowPlaying.
                if (radio.audioService != null && radio.isPlaylistActive()  && radio.audioService.getState() == PlaybackState.Paused)
                {
                    if (radio.progressTicker != null)
                    {
                        radio.progressTicker.stop();
                    }
                }
	        }
	    }
	    else if("com.brivitro.usahits.Radio122189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	    {
	        radio.expandPlaylist();
	    }
	    else if("com.brivitro.usahits.Radio122189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    {
	        boolean restartPlaying = radio.audioService != null && (radio.audioService.getPlaylist() == null ||
	        	(radio.audioService.getPlaylist() != null && radio.audioService.getPlaylist().isSameAs(radio.playlist)));
	
	        RepeatMode repeatMode = RepeatMode.OFF;
 		    PlaylistMode mode = radio.getPlaylistMode();
		    
	        Playlist newList = Radio122189_PlaylistManager.getCurrentPlaylist();
	        if (newList != null)
	        {
	            radio.playlist = newList;
	            radio.playlist.setRepeatMode(repeatMode);
	            radio.playlist.setMode(mode);
	            radio.syncServicePlaylist(radio.playlist);
	            
	            radio.refreshList(radio.getListView());
	            
                if (restartPlaying)
                {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();	                
                }
	        }
            // The spinner is hidden even when the manager published no playlist.
            radio.hideRefreshProgress();
	    }
	    else if("com.brivitro.usahits.Radio122189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	    {
    	}
    	else if("com.brivitro.usahits.Radio122189.PlaylistManager.broadcast.ERROR".equals(action))
    	{
        	String status = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
        	PlaylistStatus statusCode;
        	if (status != null)
        	{
        		// valueOf throws if STATUS is not a PlaylistStatus name; an absent extra skips the
        		// switch.
        		statusCode = PlaylistStatus.valueOf(status);
				switch (statusCode)
				{
	    		case ERROR_EXPANDING:
                    radio.hideRefreshProgress();
	    			break;
	    		default:
				}
			}
        }
    }
}
