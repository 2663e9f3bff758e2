/*
 * On bind it stores the service, sets connected and redraws the playback state, and then settles
 * which Playlist object the activity and the service share before any first-launch auto-play.
 */
package com.brivitro.usahits;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Radio122217 to the bound AudioService. A service without a playlist takes the
 * activity's; a service already holding another copy of this station's list keeps it, and the
 * activity adopts that copy.
 */
final class Radio122217PlayerConnection implements ServiceConnection
{
	final Radio122217 radio;

	Radio122217PlayerConnection(Radio122217 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// The cast relies on the service returning a ServiceBinder in this process; any other
		// binder would throw ClassCastException.
		radio.audioService = (AudioService) ((ServiceBinder) service).getService();
		radio.connected = true;
		radio.refreshPlaybackState();
		// A paused service playing this activity's list gets the ticker started, so the time
		// blinks.
		if (radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
			radio.startTicker();
		if (radio.playlist != null)
		{
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			// A null list and a list with zero items both count as no playlist, so a service left
			// with an empty list takes this one.
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refreshPlaylist();
			}
			else if (servicePlaylist != radio.playlist && servicePlaylist.hasSameId(radio.playlist))
			{
				// After this both sides change one list object; the adapter, when there is one, is
				// repointed to it.
				radio.playlist = servicePlaylist;
				radio.audioService.refreshPlaylist();
				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(servicePlaylist);
			}
			// The first launch's auto-play waits for the service, so it runs here once.
			if (radio.initialLaunch)
				radio.updateListView(radio.getListView());
		}
	}

	/**
	 * Android calls this only when the service is lost, not on unbind.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		radio.connected = false;
	}
}
