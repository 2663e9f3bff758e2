/*
 * Reacts to the playlist manager service's results for this screen. A loaded or expanded playlist
 * is taken from Radio122215_PlaylistManager's static current playlist, given the screen's shuffle
 * mode with repeat off, then pushed into the list and the audio service. A loaded one is also
 * saved and keeps the paused blink. A not-loaded result starts an expansion instead, and both an
 * expansion result and an ERROR_EXPANDING status end the refresh spinner in the action bar.
 */
package com.brivitro.usahits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio122215$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio122215 activity;

    public Radio122215$PlaylistManagerReceiver(Radio122215 radio122215Activity)
    {
    	this.activity = radio122215Activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Stays true only when a service is bound and its playlist is either null or matches the
		// activity's previous playlist; the check runs before activity.playlist is replaced below,
		// and a missing service always clears it, so the forced update never runs without a
		// service.
		boolean forcePlayerUpdate = true;
		String action = intent.getAction();
		if("com.brivitro.usahits.Radio122215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Hand the new playlist to the service only if it was playing the old one
			if(activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().matches(activity.playlist))
			{
				forcePlayerUpdate = false;
			}
			// Repeat is reset to OFF for every newly loaded playlist, while getPlaylistMode
			// carries over the shuffle mode from the old playlist or the service, so it must run
			// before activity.playlist is replaced.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Radio122215_PlaylistManager.getCurrentPlaylist();
			// Null when the manager holds no current playlist; nothing on screen changes then.
			if(playlist != null)
			{
                activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setMode(playlistMode);
				// updateServicePlaylist carries the service's current track index across where it
				// can; the block under forcePlayerUpdate then sets and refreshes the playlist in
				// the service unconditionally.
				activity.updateServicePlaylist(activity.playlist);
	    		activity.updateListAdapter(activity.getListView());
				// savePlaylist makes activity.playlist the manager's current playlist before
				// asking it to save.
				activity.savePlaylist();
				if(forcePlayerUpdate)
				{
			    	activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.updateNowPlaying();
				// A service that is still paused on this playlist keeps its time blinking after
				// the reload.
				if(activity.audioService != null && activity.isPlayingCurrentPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused)
				{
					activity.startTimeBlink();
				}
			}
		}
		else if("com.brivitro.usahits.Radio122215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
        	// A failed load falls back to building the playlist afresh; expandPlaylist also starts
        	// the refresh spinner.
        	activity.expandPlaylist();
		}
		else if("com.brivitro.usahits.Radio122215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Same steps as PLAYLIST_LOADED, except that nothing is saved here, since the expand
			// request already asks the manager to save after expanding, and the blink state is
			// left alone.
			if(activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().matches(activity.playlist))
			{
				forcePlayerUpdate = false;
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist playlist = Radio122215_PlaylistManager.getCurrentPlaylist();
			if(playlist != null)
			{
                activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setMode(playlistMode);
				activity.updateServicePlaylist(activity.playlist);
	    		activity.updateListAdapter(activity.getListView());
				if(forcePlayerUpdate)
				{
			    	activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			// Runs even when no playlist came back, so the spinner stops on every expansion
			// result.
			activity.hideRefreshProgress();
		}
		else if("com.brivitro.usahits.Radio122215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to do once the playlist is saved.
		}
		else if("com.brivitro.usahits.Radio122215.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.brivitro.usahits.PlaylistManager.extra.STATUS");
			if(status != null)
			{
				// The status extra must name a PlaylistStatus constant; a missing extra does
				// nothing and an unknown name throws. Only ERROR_EXPANDING needs a step, as it
				// ends the spinner started by expandPlaylist.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch(playlistStatus)
				{
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
