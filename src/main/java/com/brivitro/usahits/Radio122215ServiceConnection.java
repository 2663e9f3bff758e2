/*
 * Binds the activity to the audio playback service and aligns the service's playlist with the
 * activity's. On connect it stores the service, marks it bound, syncs state and now-playing, and
 * starts the time blink if paused on this playlist. It then gives the activity's playlist to a
 * service that has none, or adopts the service's playlist when the two differ. Both of those cases
 * refresh the service's playlist and reset its repeat mode. With needsInitialLoad set, the list
 * adapter is then rebuilt. Disconnect only clears serviceBound.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio122215ServiceConnection implements ServiceConnection {

	final Radio122215 radio;
	
	Radio122215ServiceConnection(Radio122215 activity)
	{
		radio = activity;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {        

		radio.audioService = (AudioService)((ServiceBinder)service).getService();
		
		radio.serviceBound = true;

		radio.syncPlaybackState();

		radio.updateNowPlaying();

		// A paused player is shown as paused only when it holds this activity's playlist.
		if( radio.audioService != null && radio.isPlayingCurrentPlaylist() ) {
			if( radio.audioService.getState() == PlaybackState.Paused ) {
				radio.startTimeBlink();
			}
		}
		
		if( radio.playlist != null && radio.audioService != null ) {
		
    		Playlist playlist = radio.audioService.getPlaylist();

      		// A null or empty service playlist, as in a freshly started service, receives
      		// radio.playlist.
      		if( playlist == null || playlist.size() == 0 ) {
      			radio.audioService.setPlaylist( radio.playlist );
      			radio.audioService.refreshPlaylist();
      			radio.audioService.setRepeatMode( radio.defaultRepeatMode() );
    		}
    		else if( radio.playlist.isChanged(playlist) ) {    			
    			// Here the service's playlist wins: the activity and its adapter both switch to
    			// it.
    			radio.playlist = playlist;

    			radio.audioService.refreshPlaylist();
    			radio.audioService.setRepeatMode( radio.defaultRepeatMode() );

    			PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();

    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}

    		if( radio.needsInitialLoad ) {
    			radio.updateListAdapter(radio.getListView());
    		}
    	}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		radio.serviceBound = false;
	}		
};
